/*
 * Redraws the surface canvas from its last drawn bitmap on each zoom level change; the event value
 * is ignored, and observation follows lifecycleOwner.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasView

/**
 * [SurfaceCanvasView]のズームレベルの変更イベントを受け取る。
 */
internal fun surfaceCanvasLifecycle(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    view: SurfaceCanvasView
) {
    viewModel.changeZoomLevel.observe(
        lifecycleOwner,
        Observer { view.redrawLastDrawBitmap() }
    )
}
