/*
 * Canvas view event carrying a zoom scale and X/Y translation.
 */
package net.lanretra.animemaker.view.canvas

/**
 * Data class, so events with equal values compare equal.
 */
data class ZoomChanged(val scale: Float, val translateX: Float, val translateY: Float) : CanvasViewEvent()
