/*
 * Failed APIResponse holding a readable reason, for example "Login required".
 */
package net.lanretra.animemaker.api

data class SubscriptionAPIFailure(
    val message: String
) : APIResponse()
