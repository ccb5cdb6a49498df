/*
 * Checks that Session.parseCookie takes the session id and the user id from the site's cookies. A
 * later parse with neither cookie present must leave the in-memory session id and the stored user
 * id unchanged. tearDown clears Session.sessionId, a shared static value, so later tests start
 * without it.
 */
package net.lanretra.animemaker.api

import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @After
    fun tearDown() {
        Session.sessionId = null
    }

    @Test
    fun theSiteCookiesGiveTheSessionAndTheStoredUserIdWhichStayWhenACookieIsGone() {
        val app = RuntimeEnvironment.getApplication()
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://api.example", "_animemaker_session=abc")
        cookies.setCookie("https://api.example", "_animemaker_user_id=42")
        Session.parseCookie(app)
        assertEquals("abc", Session.sessionId)
        assertEquals("42", Session.loadUserId(app))

        cookies.removeAllCookies(null)
        cookies.setCookie("https://api.example", "other=1")
        Session.parseCookie(app)
        assertEquals("abc", Session.sessionId)
        assertEquals("42", Session.loadUserId(app))
    }
}
