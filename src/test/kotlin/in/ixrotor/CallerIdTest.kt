/*
 * Robolectric tests of caller ID: a PHONE_STATE broadcast during a ringing call starts
 * IncomingCallViewService, which logs in with the saved login and lists the caller's cases in a
 * window added to the WindowManager. setUp stores a login and grants phone-state access. ring
 * sends the broadcast and reports which service it started, overlay runs that service as the
 * system would, and shown reads the windows held by the shadow WindowManager. Server replies
 * arrive later, so tests wait on view text, list counts or status colours.
 */
package `in`.ixrotor

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.*
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import `in`.ixrotor.utils.SharedPreferenceManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.*
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class CallerIdTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.fresh()
        saveLogin()
        grantPhoneState()
    }

    /** Sends PHONE_STATE in [state] to the manifest's receiver; the service it started, if any. */
    private fun ring(state: Int, overlay: Boolean = true, no: String = "9811111111"): Intent? {
        // Call state, overlay permission and the record of started services are all set before
        // sending, so nextStartedService reflects this broadcast only.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", no))
        // Idling the main looper delivers the broadcast to its receiver before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /** Runs the overlay service for a ringing call from [no] as the system does: onCreate, then onStartCommand. */
    private fun overlay(no: String = "9811111111"): ServiceController<IncomingCallViewService> {
        // Non-null only for a ringing call with overlay permission, as the first test shows.
        val i = ring(CALL_STATE_RINGING, no = no)!!
        // buildService calls no lifecycle methods by itself, so onCreate and then onStartCommand
        // are called here, in the system's order.
        return Robolectric.buildService(IncomingCallViewService::class.java, i)
            .also { it.get().onCreate(); it.get().onStartCommand(i, 0, 1) }
    }

    /**
     * The views currently added to the shadow WindowManager; after the service is destroyed, the
     * list is empty.
     */
    private fun shown(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.list() = findViewById<ListView>(R.id.floating_case_list)!!

    @Test
    fun ringingWithOverlayPermissionStartsOverlayServiceWithNumber() {
        val i = ring(CALL_STATE_RINGING)!!
        assertEquals(IncomingCallViewService::class.java.name, i.component!!.className)
        // The incoming_number extra reaches the service as CALLER_NUMBER.
        assertEquals("9811111111", i.getStringExtra("CALLER_NUMBER"))
        // Without overlay permission, or when the call is offhook or idle, no service is started.
        assertNull(ring(CALL_STATE_RINGING, overlay = false))
        assertNull(ring(CALL_STATE_OFFHOOK))
        assertNull(ring(CALL_STATE_IDLE))
    }

    @Test
    fun overlayLogsInAndListsCallersCases() {
        val svc = overlay().get()
        // The service runs in the foreground with notification id 101.
        assertEquals(101, shadowOf(svc).lastForegroundNotificationId)
        val v = shown().single()
        assertEquals("9811111111", v.text(R.id.text_phone))
        // The default caller has three cases in the server data.
        waitUntil("caller's cases listed") { v.list().adapter?.count == 3 }
        assertEquals("Logged In...", v.text(R.id.text_status))
        assertEquals("Ravi Kumar", v.text(R.id.text_name))
        val row = v.list().adapter.getView(0, null, v.list())
        // day(d) formats today plus d days in UTC as dd/MM/yyyy, the form the row shows; for
        // example, day(-14) is two weeks before today.
        val day = { d: Long -> LocalDate.now(ZoneOffset.UTC).plusDays(d).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
        // Expected, in order: previous date, next date, both parties, case type, client and stage.
        assertEquals(listOf(day(-14), day(0), "Petitioner", "State", "Civil", "Ravi Kumar", "Evidence"),
            listOf(R.id.text_case_pre_date_val, R.id.text_next_date_val, R.id.text_case_party1, R.id.text_case_party2,
                R.id.text_case_type_val, R.id.text_case_client_name, R.id.text_case_stage_val).map { row.text(it) })
    }

    @Test
    fun callerWithoutCasesLeavesListEmpty() {
        overlay("9800000001")
        val v = shown().single()
        val red = app.getColor(android.R.color.holo_red_light)
        // For a caller with no cases, a red status background shows the cases reply has come back,
        // while the text stays "Logged In...".
        waitUntil("cases reply") { (v.findViewById<View>(R.id.text_status)!!.background as? ColorDrawable)?.color == red }
        assertEquals("Logged In...", v.text(R.id.text_status))
        // A missing adapter counts as zero rows.
        assertEquals(0, v.list().adapter?.count ?: 0)
    }

    @Test
    fun laterCallLooksUpTheNewCallerAndARestartWithoutIntentRuns() {
        val svc = overlay().get()
        val v = shown().single()
        waitUntil("caller's cases listed") { v.list().adapter?.count == 3 }
        // A second call reaches the running service as a new onStartCommand: the phone number is
        // replaced at once, the status resets to "Logging In..." and the old list adapter is
        // cleared.
        svc.onStartCommand(ring(CALL_STATE_RINGING, no = "9800000001"), 0, 2)
        assertEquals(listOf("9800000001", "Logging In..."), listOf(v.text(R.id.text_phone), v.text(R.id.text_status)))
        assertNull(v.list().adapter)
        val red = app.getColor(android.R.color.holo_red_light)
        val status = { (v.findViewById<View>(R.id.text_status)!!.background as? ColorDrawable)?.color }
        waitUntil("no cases for the new caller") { v.text(R.id.text_status) == "Logged In..." && status() == red }
        // A null intent, as in a sticky restart, still starts a new login and lookup.
        svc.onStartCommand(null, 0, 3)
        assertEquals("Logging In...", v.text(R.id.text_status))
        waitUntil("looked up again") { v.text(R.id.text_status) == "Logged In..." }
    }

    @Test
    fun refusedLoginShowsLoginErrorAndLooksNothingUp() {
        // A wrong saved password makes the service's login be refused.
        SharedPreferenceManager.getInstance(app).putString("loginCode", "wrong")
        overlay()
        val v = shown().single()
        waitUntil("login error") { v.text(R.id.text_status) == "Login Error." }
        assertNull(v.list().adapter)
    }

    @Test
    fun unreachableServerShowsLoginError() {
        // The default selector is saved and restored in finally, so later tests connect normally.
        val old = ProxySelector.getDefault()
        // Every connection goes through a proxy no one listens on, so the login fails in transport.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        try {
            overlay()
            val v = shown().single()
            waitUntil("login error") { v.text(R.id.text_status) == "Login Error." }
            assertNull(v.list().adapter)
        } finally {
            ProxySelector.setDefault(old)
        }
    }

    @Test
    fun closeButtonStopsServiceAndRemovesOverlay() {
        val ctl = overlay()
        val v = shown().single()
        waitUntil("caller's cases listed") { v.list().adapter?.count == 3 }
        v.findViewById<View>(R.id.btn_close_drawer)!!.performClick()
        // Tapping close makes the service stop itself; Robolectric records this but does not
        // destroy the service.
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
        ctl.destroy() // what the system does with a service that stopped itself
        // Destroying the service removes its overlay window.
        assertTrue(shown().isEmpty())
    }
}
