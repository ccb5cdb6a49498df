/*
 * Keeps the API session id in memory and the user id in shared preferences, both read from the
 * WebView cookie store for the API host. parseCookie updates either value only when its cookie is
 * present, and loadUserId reads the stored id back. SubscriptionAPI copies sessionId into every
 * request's Cookie header.
 */
package net.lanretra.animemaker.api

import android.content.Context
import android.webkit.CookieManager
import timber.log.Timber

object Session {

    private const val prefKey: String = "session"
    /**
     * The same string names both the preferences file and the key inside it.
     */
    private const val prefUserIdKey: String = "session"
    const val sessionIdCookieKey: String = "_animemaker_session"
    private const val userIdCookieKey: String = "_animemaker_user_id"

    /**
     * Held only in memory, so it is empty again after a process restart until parseCookie runs. A
     * cookie without the session key leaves it unchanged.
     */
    var sessionId: String? = null

    fun parseCookie(context: Context) {
        val cookie = CookieManager.getInstance().getCookie("https://api.example")
        // No cookies are stored for the host, so both values stay as they were.
        if (cookie == null) {
            Timber.d("session: cookie is null")
            return
        }
        getCookieValue(sessionIdCookieKey, cookie)?.let {
            sessionId = it
            Timber.d("session_id updated")
        }
        getCookieValue(userIdCookieKey, cookie)?.let {
            storeUserId(context, it)
        }
    }

    private fun getCookieValue(key: String, cookie: String): String? {
        // Splits on ";" then at the first "=", so a value keeps any "=" it holds; a matching key
        // with no "=" has no value.
        for (params in cookie.split(";")) {
            val pairs = params.split("=", limit = 2)
            if (pairs[0].trim() == key) {
                return pairs.getOrNull(1)?.trim()
            }
        }
        return null
    }

    private fun storeUserId(context: Context, userId: String) {
        Timber.d("store user_id: %s", userId)
        val pref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(prefUserIdKey, userId)
        // commit writes to disk synchronously, so loadUserId sees the new id as soon as this
        // returns.
        editor.commit()
    }

    fun loadUserId(context: Context): String? {
        val pref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
        val userId = pref.getString(prefUserIdKey, null)
        Timber.d("load user_id: %s", userId)
        return userId
    }
}
