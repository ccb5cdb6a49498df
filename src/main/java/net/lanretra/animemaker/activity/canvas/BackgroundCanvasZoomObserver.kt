/*
 * Redraws the background canvas's last bitmap on each zoom level event; the LiveData delivers
 * events only while lifecycleOwner is active.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

/**
 * [BackgroundCanvasView]のズームレベルの変更イベントを受け取る。
 */
internal fun backgroundCanvasLifecycle(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    view: BackgroundCanvasView
) {
    // The !! assertion throws if an event value is null.
    viewModel.changeZoomLevel.observe(
        lifecycleOwner,
        Observer { event -> view.redrawLastDrawBitmap(event!!) }
    )
}
