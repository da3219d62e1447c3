package `in`.ixrotor.utils

import java.util.ArrayList
import java.util.HashSet

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

import timber.log.Timber

/**
 * All instances share the companion set. Cookies therefore live for the whole process, but nothing
 * here persists them across restarts.
 */
class CookieStore : CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {

        val cookies = ArrayList<Cookie>()
        // Every stored cookie is considered regardless of url. Expired ones are skipped but stay
        // in the set.
        for (cookie in cookieStore) {

            logCookie(cookie)
            // Check cookie is still valid
            if (cookie.expiresAt() >= System.currentTimeMillis()) {
                cookies.add(cookie)
            }
        }
        return cookies
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {

        // Adds to the set. Nothing here ever removes entries.
        cookieStore.addAll(cookies)
    }


    private fun logCookie(cookie: Cookie) {
        Timber.d("Expires: " + cookie.expiresAt())
        Timber.d("Hash: " + cookie.hashCode())
        Timber.d("Path: " + cookie.path())
        Timber.d("Domain: " + cookie.domain())
        Timber.d("Name: " + cookie.name())
    }

    companion object {

        private val cookieStore = HashSet<Cookie>()
    }
}
