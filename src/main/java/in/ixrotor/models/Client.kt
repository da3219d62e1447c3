/*
 * Immutable value for one client; every field except clientId defaults to empty text, zero or
 * false.
 */
package `in`.ixrotor.models

data class Client(
    val clientId: Int,
    val title: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val userName: String = "",
    val emailId: String = "",
    val gender: String = "",
    val mobileNo1: String = "",
    val mobileNo2: String = "",
    val mobileNo3: String = "",
    val dob: Long = 0L,
    val photo: String = "",
    val address: String = "",
    val isActive: Boolean = false
) {
    /**
     * Joins first and last name with one space, so empty parts leave stray spaces.
     */
    override fun toString(): String {
        return "$firstName $lastName"
    }
}
