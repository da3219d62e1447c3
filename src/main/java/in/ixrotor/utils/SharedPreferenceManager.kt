package `in`.ixrotor.utils

import android.content.Context
import android.content.SharedPreferences

import timber.log.Timber

/**
 * One private preferences file for the saved login ("loginEmail", "loginCode"). getInstance(context)
 * binds the instance to that context; the no-argument getInstance returns the last one bound.
 */
class SharedPreferenceManager private constructor(context: Context) {

    private val preferences: SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)

    /**
     * Null when the key was never stored.
     */
    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    /**
     * apply() writes to disk in the background, but the in-memory value is visible to the next
     * read at once.
     */
    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun hasKey(key: String): Boolean {
        return preferences.contains(key)
    }

    /**
     * Removes every stored key, which forgets the saved login.
     */
    fun clear() {
        Timber.d("clear()")
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFERENCES_FILE = "CaseDiaryPreferences"

        private var instance: SharedPreferenceManager? = null

        @Synchronized
        fun getInstance(context: Context): SharedPreferenceManager {
            return SharedPreferenceManager(context).also { instance = it }
        }

        /**
         * Throws IllegalStateException until getInstance(context) has run in this process.
         */
        @Synchronized
        fun getInstance(): SharedPreferenceManager {
            return instance ?: throw IllegalStateException("SharedPreferenceManager.getInstance(context) was not called")
        }
    }
}
