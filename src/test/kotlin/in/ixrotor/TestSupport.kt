package `in`.ixrotor

import android.Manifest
import android.app.Activity
import android.os.Looper
import `in`.ixrotor.activities.SplashActivity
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

fun grantPhoneState() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
}

/** Starts SplashActivity as the launcher does and returns the next activity it opens, started too. */
fun <T : Activity> launchFromSplash(expected: Class<T>): T {
    grantPhoneState()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    var next: android.content.Intent? = null
    waitUntil("SplashActivity to open ${expected.simpleName}") {
        next = shadowOf(splash).peekNextStartedActivity()
        next != null
    }
    check(next!!.component!!.className == expected.name) { "opened ${next!!.component}" }
    return Robolectric.buildActivity(expected, next).setup().get()
}
