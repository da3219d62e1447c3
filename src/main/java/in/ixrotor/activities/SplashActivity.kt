/*
 * Splash screen that decides where a launch goes: with no network it shows an error and stops,
 * otherwise it runs a permission check and then either logs in with the stored credentials or
 * opens the login screen. A successful login response stores the user in UserSession, starts and
 * binds UserDataService with flags for six lists, and registers this activity as its client. When
 * the service calls updateClient, the activity unbinds and opens MainActivity. The retrofit
 * callbacks, the service connection and the permission result all lead into this one path, so
 * login is attempted only once the permission check passes.
 */
package `in`.ixrotor.activities

import android.Manifest
import android.app.ActionBar
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.widget.Toast
import android.support.v7.app.AppCompatActivity

import `in`.ixrotor.R
import `in`.ixrotor.UserSession
import `in`.ixrotor.models.User
import `in`.ixrotor.service.Injection
import `in`.ixrotor.service.UserDataService
import `in`.ixrotor.utils.Constants
import `in`.ixrotor.utils.SharedPreferenceManager
import `in`.ixrotor.utils.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

import timber.log.Timber

import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity(), retrofit2.Callback<User>, UserDataService.Callbacks {
    /**
     * Matched in onRequestPermissionsResult so that only results of this activity's own request
     * continue the launch.
     */
    private val PERMISSION_REQUEST_CODE = 1000
    lateinit var preferenceManager: SharedPreferenceManager
    /**
     * Assigned only in onServiceConnected, so updateClient must not run before the binding has
     * connected.
     */
    lateinit var userDataService: UserDataService
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager = SharedPreferenceManager.getInstance(applicationContext)
        if (getActionBar() != null) {
            val actionBar: ActionBar = getActionBar()!!
            actionBar.hide()
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
        }
        setContentView(R.layout.activity_splash)
        // Without a connection no permission check or login happens, and the activity stays on the
        // network error.
        if (!Utilities.isNetworkConnected(this))
            Utilities.showNetworkError(this, true)
        else {
            if (checkAndRequestAppPermissions()) {

                // TimeUnit.SECONDS.toMillis(0) is 0 ms, so the work switches straight back to the
                // main thread, which is needed because initLogin and goToLoginPage start
                // activities and show toasts.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(TimeUnit.SECONDS.toMillis(0))
                    withContext(Dispatchers.Main) {
                        // Reached only when permission was already held; otherwise
                        // onRequestPermissionsResult takes this same branch after the user
                        // answers.
                        if (checkUserLogin()) {
                            initLogin()
                        } else {
                            goToLoginPage()
                        }
                        Timber.i("TAG", "this will be called after 3 seconds")
                    }
                }
                Timber.i("TAG", "this will be called immediately")
            }
        }
    }

    fun goToLoginPage() {
        // Both finish and startActivity take effect after this method returns, so the login screen
        // replaces the splash in the back stack.
        finish()
        startActivity(Intent(this, LoginActivity::class.java))
    }
    fun startUserService(user:User) {
        UserSession.mUserInstance = user
        val userDataIntent = Intent(this, UserDataService::class.java)
        // Each true flag asks the service for one list, six in all.
        userDataIntent.putExtra(Constants.GET_CASE_TYPE_LIST, true)
        userDataIntent.putExtra(Constants.GET_COURTS_LIST, true)
        userDataIntent.putExtra(Constants.GET_CLIENTS_LIST, true)
        userDataIntent.putExtra(Constants.GET_FOR_PARTIES_LIST, true)
        userDataIntent.putExtra(Constants.GET_PAYMENTS_LIST, true)
        userDataIntent.putExtra(Constants.GET_CASE_LIST, true)
        startService(userDataIntent)
        // Flag 0 omits BIND_AUTO_CREATE, so the bind attaches to the service that startService
        // just created and does not create it itself.
        bindService(userDataIntent, mConnection, 0)
    }
    private val mConnection = object : ServiceConnection {

        // Called when the connection with the service is established
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The service runs in the same process as our UI, so the binder can be
            // cast to its LocalBinder to get the service instance.
             val binder = service as UserDataService.LocalBinder
            userDataService = binder.getServiceInstance()
            // Registration gives the service this activity, so it can call updateClient when its
            // work is done.
            userDataService.registerClient(this@SplashActivity)
        }

        // Called when the connection with the service disconnects unexpectedly
        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }

    override fun updateClient() {
        // Clears the service's reference to the activity before unbinding, so the finished splash
        // is not kept by the service.
        userDataService.activity = null
        unbindService(mConnection)
        val startAppIntent = Intent(this, MainActivity::class.java)
        startActivity(startAppIntent)
        finish()
    }

    fun initLogin() {
        val json = JSONObject()
        json.put("loginEmail",preferenceManager.getString("loginEmail"))
        // The value stored under the "loginCode" key is sent as the password field.
        json.put("loginPassword",preferenceManager.getString("loginCode"))
        val jsondata = RequestBody.create(MediaType.parse("application/json"), json.toString())
        val call = Injection.provideApiService().userLogin(jsondata)
        // Runs asynchronously, and Retrofit on Android delivers onResponse or onFailure on the
        // main thread.
        call.enqueue(this)
    }

        /**
         * Network or conversion failure: a toast is shown and the splash stays open with no
         * further navigation.
         */
        override fun onFailure(call: Call<User>, t: Throwable) {
            Toast.makeText(this,"Login Failed!",Toast.LENGTH_LONG).show()
        }
        /**
         * Called for any HTTP status, and an error status gives a null body, so that case shows
         * the error toast instead of starting the service.
         */
        override fun onResponse(call: Call<User>, response: Response<User>) {
        Timber.d("${response.body()}")
            val user = response.body()
            if(user != null)
            startUserService(user)
            else
            Toast.makeText(this,"Error logging in!",Toast.LENGTH_LONG).show()
        }

    fun checkUserLogin():Boolean {
        // Only the presence of the email key is checked, not the stored password.
        return preferenceManager.hasKey("loginEmail")
    }
    fun checkAndRequestAppPermissions(): Boolean {
        // Below API 23 permissions are granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only READ_PHONE_STATE decides the result, even though five permissions are
            // requested.
            return if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE,
                        Manifest.permission.READ_CALL_LOG
                    ), PERMISSION_REQUEST_CODE
                )
                // False makes onCreate skip the login step, which then continues from
                // onRequestPermissionsResult.
                false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Timber.d("onRequestPermissionsResult()")
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // grantResults[0] is READ_CONTACTS, first in the requested array, so for example
            // contacts granted and phone state denied still proceeds to login.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The first requested permission was granted
                if (checkUserLogin()) initLogin() else goToLoginPage()
            } else {
                // No result, or the first requested permission was denied
                finish()
            }
        }
    }


}
