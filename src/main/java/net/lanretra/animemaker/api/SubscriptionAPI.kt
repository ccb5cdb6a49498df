/*
 * Calls the subscription endpoints with the Fuel HTTP library and turns JSON replies into
 * APIResponse values passed to a completion callback. verify and isLogin build requests through
 * post or get. Both go through sendRequest, which adds the session cookie from Session and joins
 * the request so the call waits for it. Callers must have a session from Session.parseCookie, or
 * the cookie carries no real id.
 */
package net.lanretra.animemaker.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import timber.log.Timber

object SubscriptionAPI {

    private fun post(
        path: String,
        params: List<Pair<String, Any?>>,
        completion: (Result<FuelJson, FuelError>) -> Unit
    ) {
        val req = "https://api.example${path}".httpPost(params)
        sendRequest(req, completion)
    }

    private fun get(
        path: String,
        params: List<Pair<String, Any?>>,
        completion: (Result<FuelJson, FuelError>) -> Unit
    ) {
        val req = "https://api.example${path}".httpGet(params)
        sendRequest(req, completion)
    }

    // Sends the request with the session cookie and blocks until the response is handled
    private fun sendRequest(
        req: Request,
        completion: (Result<FuelJson, FuelError>) -> Unit)
    {
        // With no session yet, string templating writes the literal text null as the cookie value.
        req.appendHeader("Cookie" to "${Session.sessionIdCookieKey}=${Session.sessionId}")
            .responseJson { _, _, result ->
                completion(result)
            }.join()
    }

    /**
     * Completes with success only when the server's result field is true. A 403 maps to "Login
     * required", and any other error maps to "Verify failure".
     */
    fun verify(token: String, completion: (APIResponse) -> Unit) {
        post( "/api/verify_subscription_token", listOf("token" to token)) { result ->
            when(result) {
                is Result.Success -> {
                    val json = result.get()
                    Timber.d("veirfy: %s", json.toString())
                    // getBoolean throws if result is missing or not a boolean, so completion is
                    // not called for such a reply.
                    val isVerified = json.obj().getBoolean("result")
                    if (isVerified) {
                        completion(SubscriptionAPISuccess)
                    } else {
                        completion(SubscriptionAPIFailure("Invalid purchase token"))
                    }
                }
                is Result.Failure -> {
                    Timber.e(result.getException())
                    // Only 403 is told apart; every other failure status shares one message.
                    if (result.getException().response.statusCode == 403) {
                        completion(SubscriptionAPIFailure("Login required"))
                    } else {
                        completion(SubscriptionAPIFailure("Verify failure"))
                    }
                }
            }
        }
    }

    /**
     * Success means the server reports the session as logged in. A false result means "Login
     * required", and a transport error passes its message on.
     */
    fun isLogin(completion: (APIResponse) -> Unit) {
        get( "/api/is_login", listOf()) { result ->
            completion(
                when(result) {
                    is Result.Success -> {
                        if (result.get().obj().getBoolean("result")) {
                            SubscriptionAPISuccess
                        } else {
                            SubscriptionAPIFailure("Login required")
                        }
                    }
                    is Result.Failure -> {
                        // Falls back to a fixed message when the error has no localized text.
                        SubscriptionAPIFailure(result.error.localizedMessage ?: "Login check error")
                    }
                }
            )
        }
    }
}
