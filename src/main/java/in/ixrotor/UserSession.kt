/*
 * Holds the signed-in user's data in companion-object fields shared across the process. The case
 * list may be null, while the lateinit fields throw if read before they are assigned.
 */
package `in`.ixrotor

import `in`.ixrotor.models.Case
import `in`.ixrotor.models.CaseType
import `in`.ixrotor.models.Client
import `in`.ixrotor.models.Court
import `in`.ixrotor.models.PartyPayment
import `in`.ixrotor.models.User

class UserSession {
    companion object{
        lateinit var mUserInstance:User;
        var mUserCasesList:ArrayList<Case>?=null;
        lateinit var mUserCourtsList:ArrayList<Court>;
        lateinit var mUserForPartiesList:ArrayList<String>
        lateinit var mUserCaseTypes:ArrayList<CaseType>;
        lateinit var mUserPaymentsList:ArrayList<PartyPayment>;
        lateinit var mUserClientsList:ArrayList<Client>;

    }
}
