/*
 * Registers a lifecycle-bound observer that redraws the view's last bitmap on each zoom-level
 * change, then returns at once.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.lifecycle.LifecycleOwner
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

fun watermarkCanvasLifecycle(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    view: BackgroundCanvasView
) {
    viewModel.changeZoomLevel.observe(lifecycleOwner) {
        view.redrawLastDrawBitmap(it!!)
    }
}
