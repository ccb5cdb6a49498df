package net.lanretra.animemaker.activity.canvas

import kotlinx.coroutines.flow.FlowCollector
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

// Shows the view only while the canvas layer is active.
internal class LayerModeCollector(
    private val view: BackgroundCanvasView,
) : FlowCollector<LayerMode?> {
    override suspend fun emit(value: LayerMode?) {
        // Null or any other mode hides the view; alpha keeps its layout.
        view.alpha = if (value == LayerMode.Canvas) 1f else 0f
    }
}
