package `in`.ixrotor.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import `in`.ixrotor.R
import `in`.ixrotor.models.User
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.SharedPreferenceManager
import `in`.ixrotor.utils.Utilities

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

import timber.log.Timber

/**
 * Asks for email and password and checks them with the login API. A successful login is saved and
 * SplashActivity takes over, loading the lists through its saved-login path.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener, retrofit2.Callback<User> {

    lateinit var preferenceManager: SharedPreferenceManager

    /**
     * The values sent with the pending request; they are the ones saved when it succeeds.
     */
    private var loginEmail = ""
    private var loginPassword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager = SharedPreferenceManager.getInstance(applicationContext)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.button_login).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (!validateForm())
            return

        if (!Utilities.isNetworkConnected(this)) {
            Utilities.showNetworkError(this, false)
            return
        }

        initLogin()
    }

    /**
     * Stops at the first empty field, like the other forms.
     */
    fun validateForm(): Boolean {
        val editEmail = findViewById<EditText>(R.id.edit_login_email)
        if (editEmail.text.trim().isEmpty()) {
            editEmail.error = "Please enter Email!"
            return false
        }
        val editPassword = findViewById<EditText>(R.id.edit_login_password)
        if (editPassword.text.isEmpty()) {
            editPassword.error = "Please enter Password!"
            return false
        }
        return true
    }

    fun initLogin() {
        Timber.d("initLogin()")
        loginEmail = findViewById<EditText>(R.id.edit_login_email).text.toString().trim()
        loginPassword = findViewById<EditText>(R.id.edit_login_password).text.toString()

        val json = JSONObject()
        json.put("loginEmail", loginEmail)
        json.put("loginPassword", loginPassword)
        val jsondata = RequestBody.create(MediaType.parse("application/json"), json.toString())
        val call = Injection.provideApiService().userLogin(jsondata)
        call.enqueue(this)
    }

    override fun onFailure(call: Call<User>, t: Throwable) {
        Timber.d(t, "Login failed")
        Toast.makeText(this, "Login Failed!", Toast.LENGTH_LONG).show()
    }

    /**
     * An error reply has no body, so a null User means the credentials were refused.
     */
    override fun onResponse(call: Call<User>, response: Response<User>) {
        Timber.d("${response.body()}")
        val user = response.body()
        if (user != null) {
            // SplashActivity and IncomingCallViewService log in again with these two keys.
            preferenceManager.putString("loginEmail", loginEmail)
            preferenceManager.putString("loginCode", loginPassword)
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        } else {
            Toast.makeText(this, "Invalid Email or Password!", Toast.LENGTH_LONG).show()
        }
    }
}
