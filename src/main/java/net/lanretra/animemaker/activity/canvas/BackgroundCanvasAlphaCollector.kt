/*
 * Shows the background canvas only in Canvas layer mode: each emitted LayerMode sets the view's
 * alpha to 1 for Canvas and to 0 for any other mode.
 */
package net.lanretra.animemaker.activity.canvas

import kotlinx.coroutines.flow.FlowCollector
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

/**
 * [BackgroundCanvasView]の透明度を更新するFlowCollector。
 */
internal class BackgroundCanvasAlphaCollector(
    private val view: BackgroundCanvasView
) : FlowCollector<LayerMode> {
    override suspend fun emit(value: LayerMode) {
        view.alpha = when (value) {
            LayerMode.Canvas -> 1f
            else -> 0f
        }
    }
}
