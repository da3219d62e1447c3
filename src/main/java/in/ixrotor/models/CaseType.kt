/*
 * Pairs a numeric id with a display name.
 */
package `in`.ixrotor.models

data class CaseType(
    val caseTypeId: Int,
    val caseType: String = ""
){
    /**
     * Yields the name alone, leaving out the id.
     */
    override fun toString(): String {
        return caseType
    }
}
