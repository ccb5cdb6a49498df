package net.lanretra.animemaker.activity.canvas

import kotlinx.coroutines.flow.FlowCollector
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View

// Redraws the canvas view for every non-null redraw command.
internal class RedrawCommandCollector(
    private val view: SurfaceCanvasV2View,
) : FlowCollector<RedrawCommand?> {
    override suspend fun emit(value: RedrawCommand?) {
        // Null commands are skipped, so emitting null triggers no redraw.
        value?.let { view.redraw(it) }
    }
}
