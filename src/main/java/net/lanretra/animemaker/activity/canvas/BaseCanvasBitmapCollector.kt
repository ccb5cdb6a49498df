/*
 * Forwards each bitmap emitted by a flow to the background canvas view's redraw, passing null
 * through unchanged.
 */
package net.lanretra.animemaker.activity.canvas

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

/**
 * [BackgroundCanvasView]の背景を更新するFlowCollector。
 */
internal class BaseCanvasBitmapCollector(
    private val view: BackgroundCanvasView
) : FlowCollector<Bitmap?> {
    override suspend fun emit(value: Bitmap?) {
        view.redraw(value)
    }
}
