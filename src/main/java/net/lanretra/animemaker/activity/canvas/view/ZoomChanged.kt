/*
 * CanvasViewEvent carrying the scale and translation that WatermarkCanvasView.updateZoomLevel
 * copies.
 */
package net.lanretra.animemaker.activity.canvas.view

data class ZoomChanged(val scale: Float, val translateX: Float, val translateY: Float): CanvasViewEvent()
