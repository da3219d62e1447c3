/*
 * Loads the user's reference lists from the api and stores them in UserSession, from inside an
 * Android service that can be both started and bound. Each start intent carries boolean extras
 * keyed by Constants, and onStartCommand fires one asynchronous Retrofit request for each flag
 * that is set. Each callback writes its own UserSession field, so results land in whatever order
 * the server answers. Only the case list reports back, to the activity registered by binding,
 * calling getServiceInstance and then registerClient. Failures and missing bodies show a Toast and
 * leave the earlier value in UserSession.
 */
package `in`.ixrotor.service

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.widget.Toast

import `in`.ixrotor.UserSession
import `in`.ixrotor.models.Case
import `in`.ixrotor.models.CaseType
import `in`.ixrotor.models.Client
import `in`.ixrotor.models.Court
import `in`.ixrotor.models.PartyPayment
import `in`.ixrotor.utils.Constants

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class UserDataService : Service() {

    /**
     * The same binder is returned for every bind, so all bound clients reach this one service
     * instance.
     */
    private val mBinder = LocalBinder()
    /**
     * Holds the most recently registered activity. Only the case-list callback calls it, and while
     * it is null no one is told.
     */
    var activity: Callbacks? = null

    /**
     * The activity must implement Callbacks, or the cast throws ClassCastException. A later call
     * replaces the earlier registration.
     */
    fun registerClient(activity: Activity) {
        this.activity = activity as Callbacks
    }

    /**
     * It is an inner class so getServiceInstance can return the enclosing service. This works only
     * for clients in the same process, because the binder object itself is handed to them.
     */
    inner class LocalBinder : Binder() {

        fun getServiceInstance(): UserDataService {
            // Return this instance of UserDataService so clients can call public methods
            return this@UserDataService
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Timber.d("onStartCommand()")

        // The system may pass a null intent when it restarts the service. That start asks for
        // nothing.
        if (intent == null) return super.onStartCommand(intent, flags, startId)
        // The flags are independent: one intent can set several, and a missing extra reads as
        // false. Requests start in this order but may finish in any order.
        if (intent.getBooleanExtra(Constants.GET_CASE_LIST, false)) {
            setUpCases()
        }

        if (intent.getBooleanExtra(Constants.GET_CLIENTS_LIST, false)) {
            setUpClients()
        }

        if (intent.getBooleanExtra(Constants.GET_COURTS_LIST, false)) {
            setUpCourts()
        }

        if (intent.getBooleanExtra(Constants.GET_CASE_TYPE_LIST, false)) {
            setUpCaseTypes()
        }

        if (intent.getBooleanExtra(Constants.GET_FOR_PARTIES_LIST, false)) {
            setUpForParties()
        }

        if (intent.getBooleanExtra(Constants.GET_PAYMENTS_LIST, false)) {
            setUpPayments()
        }

        // Service's default start mode is sticky, so the system may restart the service with a
        // null intent, which the early return above covers.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Sends an empty JSON object "{}" as the body. On success the result replaces
     * UserSession.mUserCaseTypes.
     */
    private fun setUpCaseTypes() {

        Timber.d("setUpCaseTypes()")

        val request = JSONObject()

        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())
        val apiService = Injection.provideApiService()
        val call = apiService.getCaseTypeList(body)
        // On Android, Retrofit runs both callbacks on the main thread, which is why they can show
        // a Toast directly.
        call.enqueue(object : Callback<ArrayList<CaseType>> {

            override fun onResponse(call: Call<ArrayList<CaseType>>?, response: Response<ArrayList<CaseType>>?) {

                Timber.d("setUpCaseTypes() -> Success")

                // The parameter is nullable in this signature. A null would throw on the callback
                // thread rather than reach the user as a Toast.
                if (response == null) throw NullPointerException()
                val list = response.body()
                // A null body, such as from a non-2xx reply that Retrofit still hands to
                // onResponse, keeps the old list and shows a Toast. An empty body stores a new
                // empty list.
                if (list != null) {
                    if (list.size == 0) {
                        UserSession.mUserCaseTypes = ArrayList()
                    } else {
                        UserSession.mUserCaseTypes = list
                    }
                } else {
                    Toast.makeText(this@UserDataService, "Error fetching CaseTypes!", Toast.LENGTH_LONG).show()
                }
            }

            // Called for transport errors such as no connection, or for a body that cannot be
            // converted. UserSession.mUserCaseTypes keeps its previous value.
            override fun onFailure(call: Call<ArrayList<CaseType>>?, t: Throwable?) {

                Timber.d("setUpCaseTypes() -> Failure")

                //handled failure for No Internet connection as well
                Toast.makeText(this@UserDataService, "Error fetching CaseTypes!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Follows the same pattern as setUpCaseTypes with an empty "{}" body. On success
     * UserSession.mUserCourtsList is replaced; on a null body or a failure it is kept and a Toast
     * is shown.
     */
    private fun setUpCourts() {

        Timber.d("setUpCourts()")

        val request = JSONObject()

        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())
        val apiService = Injection.provideApiService()
        val call = apiService.getCourtsList(body)
        call.enqueue(object : Callback<ArrayList<Court>> {

            override fun onResponse(call: Call<ArrayList<Court>>?, response: Response<ArrayList<Court>>?) {

                Timber.d("setUpCourts() -> Success")

                if (response == null) throw NullPointerException()
                val list = response.body()
                if (list != null) {
                    if (list.size == 0) {
                        UserSession.mUserCourtsList = ArrayList()
                    } else {
                        UserSession.mUserCourtsList = list
                    }
                } else {
                    Toast.makeText(this@UserDataService, "Error fetching Courts!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ArrayList<Court>>?, t: Throwable?) {

                Timber.d("setUpCourts() -> Failure")

                //handled failure for No Internet connection as well
                Toast.makeText(this@UserDataService, "Error fetching Courts!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Sends an empty "{}" body. On success UserSession.mUserClientsList is replaced, with an empty
     * reply stored as a new empty list; a null body or a failure keeps it and shows a Toast.
     */
    private fun setUpClients() {

        Timber.d("setUpClients()")

        val request = JSONObject()

        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())
        val apiService = Injection.provideApiService()
        val call = apiService.getClientList(body)
        call.enqueue(object : Callback<ArrayList<Client>> {

            override fun onResponse(call: Call<ArrayList<Client>>?, response: Response<ArrayList<Client>>?) {
                Timber.d("setUpClients() -> Success")

                if (response == null) throw NullPointerException()
                val list = response.body()
                if (list != null) {
                    if (list.size == 0) {
                        UserSession.mUserClientsList = ArrayList()
                    } else {
                        UserSession.mUserClientsList = list
                    }
                } else {
                    Toast.makeText(this@UserDataService, "Error fetching Clients!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ArrayList<Client>>?, t: Throwable?) {
                Timber.d("setUpClients() -> Failure")

                //handled failure for No Internet connection as well
                Toast.makeText(this@UserDataService, "Error fetching Clients!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Loads plain strings rather than model objects into UserSession.mUserForPartiesList, with the
     * same empty-body request and the same null and failure handling as the other loaders.
     */
    private fun setUpForParties() {
        Timber.d("setUpForParties()")

        val request = JSONObject()

        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())
        val apiService = Injection.provideApiService()
        val call = apiService.getForPartyList(body)
        call.enqueue(object : Callback<ArrayList<String>> {

            override fun onResponse(call: Call<ArrayList<String>>?, response: Response<ArrayList<String>>?) {

                Timber.d("setUpForParties() -> Success")

                if (response == null) throw NullPointerException()
                val list = response.body()
                if (list != null) {
                    if (list.size == 0) {
                        UserSession.mUserForPartiesList = ArrayList()
                    } else {
                        UserSession.mUserForPartiesList = list
                    }
                } else {
                    Toast.makeText(this@UserDataService, "Error fetching For Parties!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ArrayList<String>>?, t: Throwable?) {

                Timber.d("setUpForParties() -> Failure")

                //handled failure for No Internet connection as well
                Toast.makeText(this@UserDataService, "Error fetching For Parties!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Replaces UserSession.mUserPaymentsList with the PartyPayment list on success. A null body or
     * a failure keeps the earlier list and shows a Toast.
     */
    private fun setUpPayments() {

        Timber.d("setUpPayments()")

        val request = JSONObject()

        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())
        val apiService = Injection.provideApiService()
        val call = apiService.getPartyPaymentsList(body)
        call.enqueue(object : Callback<ArrayList<PartyPayment>> {

            override fun onResponse(call: Call<ArrayList<PartyPayment>>?, response: Response<ArrayList<PartyPayment>>?) {

                Timber.d("setUpPayments() -> Success")

                if (response == null) throw NullPointerException()
                val list = response.body()
                if (list != null) {
                    if (list.size == 0) {
                        UserSession.mUserPaymentsList = ArrayList()
                    } else {
                        UserSession.mUserPaymentsList = list
                    }
                } else {
                    Toast.makeText(this@UserDataService, "Error fetching For Parties!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ArrayList<PartyPayment>>?, t: Throwable?) {

                Timber.d("setUpPayments() -> Failure")

                //handled failure for No Internet connection as well
                Toast.makeText(this@UserDataService, "Error fetching For Parties!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * This is the only loader whose result is pushed to the registered activity; the other loaders
     * just update UserSession silently.
     */
    private fun setUpCases() {

        Timber.d("setUpCases()")

        val request = JSONObject()
        // Unlike the other requests, this body names the user, as {"createdBy": <userId>}. The id
        // is read from UserSession.mUserInstance when the request is built, so the session user
        // must be set before a start with GET_CASE_LIST.
        request.put("createdBy", UserSession.mUserInstance.userId)

        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())
        val apiService = Injection.provideApiService()
        val call = apiService.getCaseList(body)
        call.enqueue(object : Callback<ArrayList<Case>> {

            override fun onResponse(call: Call<ArrayList<Case>>?, response: Response<ArrayList<Case>>?) {

                Timber.d("setUpCases() -> Success")

                if (response == null) throw NullPointerException()
                val caseList = response.body()
                // An empty list counts as an error here. The stored cases stay as they were, the
                // activity is not notified, and a Toast is shown.
                if (caseList != null && caseList.size > 0) {
                    UserSession.mUserCasesList = caseList
                    // The activity is notified only after the new list is stored, so updateClient
                    // can read UserSession.mUserCasesList directly.
                    activity?.updateClient()
                } else {
                    Toast.makeText(this@UserDataService, "Error fetching Cases!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ArrayList<Case>>?, t: Throwable?) {

                Timber.d("setUpCases() -> Failure")

                //handled failure for No Internet connection as well
                Toast.makeText(this@UserDataService, "Error fetching For Cases!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Implemented by activities passed to registerClient. updateClient runs on the main thread
     * after a fresh, non-empty case list has been stored.
     */
    interface Callbacks {

        fun updateClient()
    }
}
