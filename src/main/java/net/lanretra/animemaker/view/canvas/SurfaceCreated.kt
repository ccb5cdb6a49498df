package net.lanretra.animemaker.view.canvas

/**
 * The drawing surface exists now, at this size in pixels.
 */
data class SurfaceCreated(val width: Int, val height: Int): CanvasViewEvent()
