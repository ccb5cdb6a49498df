/*
 * Passes each Buffer emitted by a flow straight to the surface canvas view's redraw, with no
 * conversion in between.
 */
package net.lanretra.animemaker.activity.canvas

import java.nio.Buffer
import kotlinx.coroutines.flow.FlowCollector
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasView

/**
 * [SurfaceCanvasView]を更新するFlowCollector。
 */
internal class SurfaceCanvasBufferCollector(
    private val view: SurfaceCanvasView
) : FlowCollector<Buffer> {
    override suspend fun emit(value: Buffer) {
        view.redraw(value)
    }
}
