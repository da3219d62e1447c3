package `in`.ixrotor

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import `in`.ixrotor.activities.MainActivity
import `in`.ixrotor.activities.SplashActivity
import `in`.ixrotor.fragments.CasesListFragment
import `in`.ixrotor.service.UserDataService
import `in`.ixrotor.utils.SharedPreferenceManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.rest.StubServer
import stubs.rest.StubStore
import java.io.File

/**
 * The stand-in REST server, started once in-process; Constants.BASE_URL reads the property once,
 * so every test keeps this server and only gets a freshly seeded store.
 */
object Backend {
    val seed: String = File("stubs/data.json").readText()
    val server: StubServer by lazy {
        StubServer(0, seed).start().also {
            System.setProperty("ixrotor.baseUrl", "http://127.0.0.1:${it.port}/LawyerDiary/")
        }
    }

    fun fresh(): StubStore {
        server.store = StubStore(seed)
        return server.store
    }
}

/** Runs the main looper (where Retrofit and Dispatchers.Main deliver) until [done] holds. */
fun waitUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Runs the main looper for a second, so that replies to the requests already sent land. */
fun settle() {
    val end = System.currentTimeMillis() + 1000
    waitUntil("replies") { System.currentTimeMillis() > end }
}

fun grantPhoneState() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
}

/** Opens the activity [from] started, as the system would; fails if it started another one. */
fun <T : Activity> opened(from: Activity, expected: Class<T>): T {
    var next: Intent? = null
    waitUntil("${from.javaClass.simpleName} to open ${expected.simpleName}") {
        next = shadowOf(from).nextStartedActivity
        next != null
    }
    check(next!!.component!!.className == expected.name) { "opened ${next!!.component}" }
    return Robolectric.buildActivity(expected, next).setup().get()
}

/**
 * Robolectric runs no service by itself: this plays the system's part for UserDataService, binding
 * whoever asks to one instance and handing it the start intent once one is sent.
 */
class UserDataServiceHost {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(UserDataService::class.java).create()

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UserDataService::class.java), service.get().onBind(null))
    }

    fun runStart() {
        waitUntil("UserDataService to be started") { shadowOf(app).peekNextStartedService() != null }
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }
}

/** Starts SplashActivity as the launcher does, with READ_PHONE_STATE granted. */
fun launchSplash(): SplashActivity {
    grantPhoneState()
    return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
}

/** Saves the stand-in's seeded user as the login. */
fun saveLogin() {
    SharedPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).apply {
        putString("loginEmail", "lawyer@example.com")
        putString("loginCode", "secret")
    }
}

/** With the stand-in's seeded user saved as the login, the app starts through to MainActivity. */
fun launchLoggedIn(): MainActivity {
    UserSession.mUserCasesList = null
    CasesListFragment.filtersCleared = false
    saveLogin()
    val host = UserDataServiceHost()
    val splash = launchSplash()
    host.runStart()
    return opened(splash, MainActivity::class.java)
}
