/*
 * Groups two serializable singleton keys, Top and Setting, under one route object.
 */
package net.lanretra.animemaker.activity.outline

import kotlinx.serialization.Serializable

object OutlineRoute {
    @Serializable
    data object Top

    @Serializable
    data object Setting
}
