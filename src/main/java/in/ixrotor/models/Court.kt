/*
 * Immutable court record keyed by courtId, with defaults for the other fields; it prints as its
 * name alone.
 */
package `in`.ixrotor.models

data class Court(
    val courtId: Int,
    val name: String = "",
    val place : String = "",
    val designation : String = "",
    val address : String = "",
    val cityId : Int = 0
) {
    override fun toString(): String {
        return name
    }
}
