/*
 * Immutable account record returned by login: profile, three mobile numbers, status, an OTP field
 * and the assigned UserRole.
 */
package `in`.ixrotor.models

data class User(
    val userId: Int,
    val firstName: String,
    val lastName: String,
    val userName: String,
    val email: String,
    val gender: String,
    val mobileNo1: String,
    val mobileNo2: String,
    val mobileNo3: String,
    val userStatus: String,
    val forgotPasswordOTP: String,
    val role: UserRole
)
