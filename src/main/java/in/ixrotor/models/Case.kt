/*
 * Holds one case's data: ids, client, optional court and case type, parties, an open flag, Long
 * dates defaulting to 0, and a nullable color defaulting to "#ffffff".
 */
package `in`.ixrotor.models

data class Case(
    val caseId: Int,
    val briefNo: String,
    val caseNo: String,
    val client: Client,
    val court: Court?=null,
    val caseType: CaseType?=null,
    val forParty: String?=null,
    val oppositeParty: String = "",
    val isOpen: Boolean = false,
    val date: Long = 0,
    val prevDate: Long = 0,
    val nextDate: Long = 0,
    val mobileNumber: String,
    val stage: String = "",
    val comments1: String = "",
    val comments2: String = "",
    val color: String? = "#ffffff"
)
