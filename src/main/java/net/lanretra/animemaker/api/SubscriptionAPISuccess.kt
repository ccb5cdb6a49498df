/*
 * Positive APIResponse with no data, so one shared instance serves every call.
 */
package net.lanretra.animemaker.api

object SubscriptionAPISuccess : APIResponse()
