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
        // Only cookies whose domain and path match the url are sent. Expired ones are skipped but
        // stay in the set.
        synchronized(cookieStore) {
            for (cookie in cookieStore) {

                logCookie(cookie)
                // Check cookie is still valid
                if (cookie.expiresAt() >= System.currentTimeMillis() && cookie.matches(url)) {
                    cookies.add(cookie)
                }
            }
        }
        return cookies
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {

        // A new cookie replaces a stored one of the same name, domain and path.
        synchronized(cookieStore) {
            cookieStore.removeAll { old -> cookies.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() } }
            cookieStore.addAll(cookies)
        }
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
