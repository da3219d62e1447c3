/*
 * Lets the user turn on an incoming-call overlay and log out. The caller-ID switch mirrors whether
 * overlay permission is granted on Android M and later; checking it either starts
 * IncomingCallViewService or sends the user to the system overlay permission screen, and
 * onActivityResult starts the service once that permission comes back granted. Logout posts an
 * empty JSON body to logoutUser and, on any HTTP reply, clears the in-memory lists and stored
 * preferences before swapping to LoginActivity.
 */
package `in`.ixrotor.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import `in`.ixrotor.IncomingCallViewService
import `in`.ixrotor.R
import `in`.ixrotor.UserSession
import `in`.ixrotor.activities.LoginActivity
import `in`.ixrotor.models.Result
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.SharedPreferenceManager
import `in`.ixrotor.utils.Utilities

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class SettingsFragment : Fragment(), View.OnClickListener, Callback<Result> {
    /**
     * Tags the overlay permission request so onActivityResult can tell its result apart from
     * others.
     */
    private val REQUEST_CODE = 99

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        val appActivity = activity as AppCompatActivity
        val actionBar = appActivity.supportActionBar
        actionBar?.title = resources.getString(R.string.header_settings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupCallerIDSwitch()
        view!!.findViewById<TextView>(R.id.btn_settings_logout)?.setOnClickListener(this)
    }

    fun setupCallerIDSwitch() {
        // Before M there is no runtime overlay permission to check, so the switch starts
        // unchecked; checkDrawOverlayPermission likewise does nothing below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                view!!.findViewById<Switch>(R.id.switch_settings_callerid)?.isChecked = true
            }
        }
        // The listener is attached after the initial isChecked, so restoring the state does not
        // start the service or open settings; unchecking does nothing, and a running service is
        // not stopped here.
        view!!.findViewById<Switch>(R.id.switch_settings_callerid)
                ?.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                    if (isChecked)
                        checkDrawOverlayPermission()
                }
    }

    companion object {
        fun newInstance(): SettingsFragment {
            val args = Bundle()
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    fun startFloatingService(context: Context) {
        context.startService(Intent(context, IncomingCallViewService::class.java))
    }

    fun checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps  */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                /** if not construct intent to request permission  */
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity!!.packageName))
                startActivityForResult(intent, REQUEST_CODE)
            } else {
                startFloatingService(requireContext())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        /** check if received result code
        is equal our requested code for draw permission  */
        if (requestCode == REQUEST_CODE) {
            // The permission is rechecked directly rather than read from resultCode; if the user
            // declined, nothing starts.
            if (Settings.canDrawOverlays(context)) {
                startFloatingService(requireContext())
            }
        }
    }

    override fun onClick(v: View?) {
        // The logout text view is the only view given this listener, so any click means logout.
        logoutUser()
    }

    private fun logoutUser() {
        if (!Utilities.isNetworkConnected(requireContext())) {
            Utilities.showNetworkError(activity!!, false)
            return
        }

        val jsonRequest = JSONObject()

        // The logout request carries an empty JSON object, "{}".
        val jsonStringRequestBody = RequestBody.create(MediaType.parse("application/json"), jsonRequest.toString())
        val apiService = Injection.provideApiService()
        val apiCall = apiService.logoutUser(jsonStringRequestBody)
        apiCall.enqueue(this)
    }

    /**
     * On failure nothing is cleared, so the session stays as it was.
     */
    override fun onFailure(call: Call<Result>, t: Throwable) {
        if (!isAdded) return
        Timber.d(t.message)
        Toast.makeText(requireContext(), "Logout Failed!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<Result>, response: Response<Result>) {
        // Runs for every HTTP status, not only 200: the cached cases, clients, payments, case
        // types and courts are emptied and preferences wiped before the isAdded check, so a
        // detached fragment still logs out locally.
        UserSession.mUserCasesList!!.clear()
        UserSession.mUserClientsList.clear()
        UserSession.mUserPaymentsList.clear()
        UserSession.mUserCaseTypes.clear()
        UserSession.mUserCourtsList.clear()

        SharedPreferenceManager.getInstance().clear()

        // Left before the reply: the login is cleared, but there is no screen to leave.
        if (!isAdded) return
        Toast.makeText(requireContext(), "Logged Out Successfully!", Toast.LENGTH_LONG).show()
        // Pops this fragment first, then starts LoginActivity and finishes the current activity so
        // Back cannot return to the logged-in screens.
        activity?.onBackPressed()

        val loginIntent = Intent(activity, LoginActivity::class.java)
        activity?.startActivity(loginIntent)
        activity?.finish()

    }


}
