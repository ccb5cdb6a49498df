/*
 * Redraws the background view from each watermark bitmap and shows the view only in canvas mode.
 * The observer is registered first because collect then suspends.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.lifecycle.LifecycleOwner
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

suspend fun watermarkCanvasEvents(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    view: BackgroundCanvasView
) {
    viewModel.redrawWatermarkCanvas.observe(lifecycleOwner) { bitmap ->
        view.redraw(bitmap)
    }
    viewModel.layerMode.collect(LayerModeCollector(view))
}
