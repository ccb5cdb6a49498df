/*
 * Runs SubscriptionAPI calls against a local SiteServer that accepts only the session abc. It
 * checks login and purchase verification for an unknown session and for a known one. The server
 * starts before each test and stops after it, and the static session id is cleared.
 */
package net.lanretra.animemaker.api

import example.SiteServer
import net.lanretra.animemaker.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionAPITest {

    private lateinit var server: SiteServer

    @Before
    fun setUp() {
        server = SiteServer(sessions = setOf("abc")).start()
    }

    @After
    fun tearDown() {
        server.stop()
        Session.sessionId = null
    }

    /**
     * Hands the call a callback that stores the response, then waits with AppRunner.await until
     * the response is non-null, so asynchronous answers read as plain return values.
     */
    private fun answer(call: ((APIResponse) -> Unit) -> Unit): APIResponse {
        var response: APIResponse? = null
        call { response = it }
        return AppRunner.await { response }
    }

    @Test
    fun aPurchaseNeedsALoginAndIsNeverVerified() {
        Session.sessionId = "unknown"
        assertEquals(SubscriptionAPIFailure("Login required"), answer { SubscriptionAPI.isLogin(it) })
        assertEquals(SubscriptionAPIFailure("Login required"), answer { SubscriptionAPI.verify("token", it) })

        Session.sessionId = "abc"
        assertEquals(SubscriptionAPISuccess, answer { SubscriptionAPI.isLogin(it) })
        assertEquals(SubscriptionAPIFailure("Invalid purchase token"), answer { SubscriptionAPI.verify("token", it) })
    }
}
