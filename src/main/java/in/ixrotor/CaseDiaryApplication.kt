/*
 * Sets up process-wide debugging at startup: Stetho with its default inspectors, then a Timber
 * debug tree so the app's Timber log calls produce output.
 */
package `in`.ixrotor

import android.app.Application
import com.facebook.stetho.Stetho
import timber.log.Timber

class CaseDiaryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initStetho()
        initTimber()
    }

    private fun initTimber() {
        Timber.plant(Timber.DebugTree())
    }

    private fun initStetho() {
        Stetho.initializeWithDefaults(this)
    }
}
