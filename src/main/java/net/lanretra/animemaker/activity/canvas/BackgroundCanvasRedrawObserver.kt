/*
 * Links the background canvas to the view model, taking redraw bitmaps from LiveData bound to
 * lifecycleOwner and layer mode changes from a flow that drives its alpha.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

/**
 * [BackgroundCanvasView]を[ViewModel]のイベントと連動させる。
 */
internal suspend fun backgroundCanvasEvents(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    view: BackgroundCanvasView
) {
    viewModel.redrawBackgroundCanvas.observe(
        lifecycleOwner,
        Observer { bitmap -> view.redraw(bitmap) }
    )
    // This runs last because collect does not return until the flow ends or the coroutine is
    // cancelled, so anything after it would be delayed.
    viewModel.layerMode.collect(BackgroundCanvasAlphaCollector(view))
}
