/*
 * Holds an offer's description and the token a subscribe tap sends on.
 */
package net.lanretra.animemaker.activity.settings

data class SubscriptionOffer(
    val description: String,
    val token: String
)
