/*
 * Immutable party payment record with totalFees held as text; the date and audit fields have no
 * defaults and must be supplied.
 */
package `in`.ixrotor.models

data class PartyPayment(
    val partyPaymentId: Int,
    val partyName : String = "",
    val totalFees : String = "",
    val partPayment : Boolean = false,
    val date: Long,
    val createdDate: Long,
    val createdUserId: Int,
    val modifiedDate: Long,
    val modifiedUserId: Int,
)
