/*
 * Redraws the base canvas view's last bitmap on each zoom level event, observed only while
 * lifecycleOwner is active; a null event value throws at the !! assertion.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

/**
 * [BackgroundCanvasView]のズームレベルの変更イベントを受け取る。
 */
internal fun baseCanvasLifecycle(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    view: BackgroundCanvasView
) {
    viewModel.changeZoomLevel.observe(
        lifecycleOwner,
        Observer { event -> view.redrawLastDrawBitmap(event!!) }
    )
}
