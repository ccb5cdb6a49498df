/*
 * Events a canvas view reports to its listener. ZoomChanged carries the scale and offsets that
 * BackgroundCanvasView.redrawLastDrawBitmap applies before repainting.
 */
package net.lanretra.animemaker.activity.canvas.view

import net.lanretra.animemaker.model.Line

sealed class CanvasViewEvent {
    data class SurfaceCreated(val width: Int, val height: Int) : CanvasViewEvent()
    object SurfaceDestroyed : CanvasViewEvent()
    data class TouchDown(val line: Line) : CanvasViewEvent()
    data class LineAdded(val line: Line) : CanvasViewEvent()
    object LineUpdated : CanvasViewEvent()
    data class ZoomChanged(val scale: Float, val translateX: Float, val translateY: Float) : CanvasViewEvent()
    data class Moved(val line: Line) : CanvasViewEvent()
}
