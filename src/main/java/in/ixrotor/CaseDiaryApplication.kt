package `in`.ixrotor

import android.app.Application

class CaseDiaryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any receiver or service of the app is created.
        initStetho()
        initTimber()
    }

    private fun initTimber() {
    }

    private fun initStetho() {
    }
}
