package net.lanretra.animemaker.activity.canvas

import kotlinx.coroutines.flow.FlowCollector
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View

// Resets the view's zoom whenever the minimum zoom changes.
internal class MinZoomCollector(
    private val view: SurfaceCanvasV2View,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // The emitted value is unused; each emission only triggers a reset.
        view.resetZoom()
    }
}
