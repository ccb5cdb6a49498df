/*
 * Sealed base for API call results, so callers can match them with when.
 */
package net.lanretra.animemaker.api

sealed class APIResponse
