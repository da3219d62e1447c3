/*
 * Robolectric tests of how the app starts and of app-wide behaviour: launching SplashActivity with
 * and without a saved login, logging in, the lists loaded after login, the HTTP cookie jar, the
 * options menu, logout and the caller-ID switch. Each test begins with Backend.fresh(). Helpers
 * drive the UI as a user would. Because LoginActivity and the lists get their replies through
 * enqueued callbacks, tests wait with waitUntil on a condition rather than asserting at once.
 */
package `in`.ixrotor

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.support.v4.app.DialogFragment
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import `in`.ixrotor.activities.LoginActivity
import `in`.ixrotor.activities.MainActivity
import `in`.ixrotor.activities.SplashActivity
import `in`.ixrotor.models.Case
import `in`.ixrotor.service.Injection
import `in`.ixrotor.service.UserDataService
import `in`.ixrotor.utils.SharedPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so each access reads the application of the current test run rather than one
     * captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.fresh()
    }

    /**
     * Fills both fields on the LoginActivity that a splash launch opens, taps the button and
     * returns that activity; the reply to the enqueued request comes later, so callers check its
     * effects afterwards.
     */
    private fun login(email: String, password: String): LoginActivity {
        val login = opened(launchSplash(), LoginActivity::class.java)
        login.findViewById<EditText>(R.id.edit_login_email)!!.setText(email)
        login.findViewById<EditText>(R.id.edit_login_password)!!.setText(password)
        login.findViewById<Button>(R.id.button_login)!!.performClick()
        return login
    }

    @Test
    fun firstStartWithoutSavedLoginOpensLogin() {
        // With no saved login, the splash hands over to LoginActivity.
        assertNotNull(opened(launchSplash(), LoginActivity::class.java))
    }

    @Test
    fun firstStartWithoutNetworkShowsErrorAndOkFinishes() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network info makes the device appear offline before the splash
        // starts.
        shadowOf(cm).setActiveNetworkInfo(null)
        val splash = launchSplash()
        var dialog: DialogFragment? = null
        // The dialog fragment is found by its tag "dialog_network"; tapping its OK button must
        // finish the splash.
        waitUntil("network dialog") {
            dialog = splash.supportFragmentManager.findFragmentByTag("dialog_network") as DialogFragment?
            dialog != null
        }
        dialog!!.dialog!!.findViewById<Button>(R.id.dialog_btn_ok)!!.performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loginLoadsTheListsAndOpensCasesList() {
        // host.runStart() is called only after the splash opens; the lists and MainActivity are
        // checked after that.
        val host = UserDataServiceHost()
        val login = login("lawyer@example.com", "secret")
        val splash = opened(login, SplashActivity::class.java)
        // A non-null reply body saves the login, starts SplashActivity and finishes LoginActivity,
        // as onResponse does.
        assertTrue(login.isFinishing)
        host.runStart()
        val main = opened(splash, MainActivity::class.java)
        // The password is stored under "loginCode", the key onResponse writes.
        assertEquals("secret", SharedPreferenceManager.getInstance().getString("loginCode"))
        assertEquals(listOf("Ravi Kumar", "Meera Shah"), UserSession.mUserClientsList.map { it.toString() })
        assertEquals("District Court", UserSession.mUserCourtsList.single().name)
        assertEquals("Civil", UserSession.mUserCaseTypes.single().caseType)
        assertEquals(4, UserSession.mUserForPartiesList.size)
        assertEquals("25000", UserSession.mUserPaymentsList.single().totalFees)
        val list = main.findViewById<ListView>(R.id.list_home_case)!!
        // The case list fills only when its reply arrives, so the row count is awaited rather than
        // asserted.
        waitUntil("today's case in the list") { list.adapter?.count == 1 }
    }

    @Test
    fun loginRefusesWrongPasswordAndEmptyFields() {
        // A wrong password gets a null body, so the error toast shows and no activity is started.
        val login = login("lawyer@example.com", "wrong")
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() == "Invalid Email or Password!" }
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)

        // With the email cleared, validateForm stops at that field and sets its error before any
        // request is made.
        login.findViewById<EditText>(R.id.edit_login_email)!!.setText("")
        login.findViewById<Button>(R.id.button_login)!!.performClick()
        assertNotNull(login.findViewById<EditText>(R.id.edit_login_email)!!.error)
        // Neither attempt saved a login, since only a non-null reply writes the keys.
        assertFalse(SharedPreferenceManager.getInstance().hasKey("loginEmail"))
    }

    @Test
    fun startWithSavedLoginOpensCasesList() {
        val main = launchLoggedIn()
        val list = main.findViewById<ListView>(R.id.list_home_case)!!
        waitUntil("today's case in the list") { list.adapter?.count == 1 }
        // At first, only today's case is listed.
        assertEquals("CS/12/2024", (list.adapter.getItem(0) as Case).caseNo)
        // A DebugTree must be planted in Timber once the app is running.
        assertTrue(Timber.forest().any { it is Timber.DebugTree })
    }

    @Test
    fun sessionCookieGoesOnlyToItsHostAndANewOneReplacesIt() {
        // The client's cookie jar keeps one JSESSIONID per host: saving OLD and then NEW for the
        // same URL leaves only NEW.
        val jar = Injection.getOkHttpClient().cookieJar()
        val base = HttpUrl.parse("http://127.0.0.1/LawyerDiary/")!!
        for (id in listOf("OLD", "NEW")) jar.saveFromResponse(base, listOf(Cookie.parse(base, "JSESSIONID=$id; Path=/")!!))
        // The path rest/cases/get lies under the cookie's Path=/, so it receives the cookie.
        assertEquals(listOf("JSESSIONID=NEW"), jar.loadForRequest(base.resolve("rest/cases/get")!!).map { "${it.name()}=${it.value()}" })
        // A different host receives no cookies.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(HttpUrl.parse("http://other.example/LawyerDiary/")!!))
    }

    @Test
    fun userDataServiceRestartedWithoutIntentKeepsRunning() {
        val svc = Robolectric.buildService(UserDataService::class.java).create().get()
        // A null intent is what Android passes when it restarts a sticky service; the test passes
        // if onStartCommand returns without throwing.
        svc.onStartCommand(null, 0, 1)
    }

    @Test
    fun menuOpensEachScreenWithItsTitleAndList() {
        val main = launchLoggedIn()
        // Each entry is (menu item id to expected action-bar title) to expected row count.
        // Settings has no list, so its count is null, and Cases comes last to check the return to
        // the first screen.
        val screens = listOf(R.id.menu_main_clients to "Clients" to 2, R.id.menu_main_courts to "Courts" to 1,
            R.id.menu_main_case_types to "Case Types" to 1, R.id.menu_main_payments to "Payments" to 1,
            R.id.menu_main_settings to "Settings" to null, R.id.menu_main_cases to "Cases" to 1)
        // Destructuring splits each nested pair into the id-title pair and the row count.
        for ((screen, rows) in screens) {
            shadowOf(main).clickMenuItem(screen.first)
            waitUntil("${screen.second} screen") { main.supportActionBar!!.title == screen.second }
            if (rows != null) {
                val list = main.findViewById<ListView>(R.id.list_home_case)!!
                waitUntil("${screen.second} rows") { list.adapter?.count == rows }
            }
        }
    }

    /**
     * Opens settings on a logged-in start and waits for the caller-ID switch, which shows the
     * settings view is in place.
     */
    private fun openSettings(): MainActivity {
        val main = launchLoggedIn()
        shadowOf(main).clickMenuItem(R.id.menu_main_settings)
        waitUntil("settings") { main.findViewById<Switch>(R.id.switch_settings_callerid) != null }
        return main
    }

    @Test
    fun logoutClearsSessionAndOpensLogin() {
        val main = openSettings()
        main.findViewById<Button>(R.id.btn_settings_logout)!!.performClick()
        waitUntil("logout") { main.isFinishing }
        // Logout finishes MainActivity and starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Both the in-memory lists and the saved login are cleared, so a new splash launch opens
        // login again.
        assertTrue(UserSession.mUserClientsList.isEmpty() && UserSession.mUserCasesList!!.isEmpty())
        assertFalse(SharedPreferenceManager.getInstance().hasKey("loginEmail"))
        assertNotNull(opened(launchSplash(), LoginActivity::class.java))
    }

    @Test
    fun logoutAnsweredAfterLeavingSettingsStillClearsTheLogin() {
        val main = openSettings()
        main.findViewById<Button>(R.id.btn_settings_logout)!!.performClick()
        // Switching to the cases screen right after tapping logout checks that the logout still
        // completes after its fragment has been replaced.
        shadowOf(main).clickMenuItem(R.id.menu_main_cases)
        main.supportFragmentManager.executePendingTransactions()
        settle()
        assertFalse(SharedPreferenceManager.getInstance().hasKey("loginEmail"))
    }

    @Test
    fun callerIdSwitchAsksForOverlayPermissionThenStartsService() {
        val main = openSettings()
        // Earlier starts are cleared so that nextStartedService below refers only to this switch.
        shadowOf(app).clearStartedServices()
        val switch = main.findViewById<Switch>(R.id.switch_settings_callerid)!!
        switch.isChecked = true
        // Turning the switch on first asks for the overlay permission through an activity started
        // for a result.
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        // The permission is granted before the result is delivered, so the service can start.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null)
        assertEquals(IncomingCallViewService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Turning the switch off and on again starts the service once more.
        switch.isChecked = false
        switch.isChecked = true
        assertEquals(IncomingCallViewService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
