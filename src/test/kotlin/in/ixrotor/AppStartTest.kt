package `in`.ixrotor

import `in`.ixrotor.activities.LoginActivity
import android.widget.ListView
import `in`.ixrotor.models.Case
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() {
        Backend.fresh()
    }

    @Test
    fun startWithSavedLoginOpensCasesList() {
        val main = launchLoggedIn()
        val list = main.findViewById<ListView>(R.id.list_home_case)!!
        waitUntil("today's case in the list") { list.adapter?.count == 1 }
        assertEquals("CS/12/2024", (list.adapter.getItem(0) as Case).caseNo)
    }

    @Test
    fun firstStartWithoutSavedLoginOpensLogin() {
        assertNotNull(opened(launchSplash(), LoginActivity::class.java))
    }
}
