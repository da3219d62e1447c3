package `in`.ixrotor

import `in`.ixrotor.activities.LoginActivity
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
    fun firstStartWithoutSavedLoginOpensLogin() {
        assertNotNull(launchFromSplash(LoginActivity::class.java))
    }
}
