package net.lanretra.animemaker.activity.canvas.view

import net.lanretra.animemaker.model.Point

/**
 * The two fingers of one pinch sample, in screen coordinates.
 */
data class ZoomTouch(val point1: Point, val point2: Point)
