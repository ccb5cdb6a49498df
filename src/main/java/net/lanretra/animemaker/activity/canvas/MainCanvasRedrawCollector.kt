/*
 * Pushes every buffer from the view model's redrawCanvas flow into the surface view, suspending
 * while collection runs.
 */
package net.lanretra.animemaker.activity.canvas

import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasView

/**
 * [SurfaceCanvasView]をflowと連動させる。
 */
internal suspend fun surfaceCanvasEvents(
    viewModel: CanvasViewModel,
    view: SurfaceCanvasView
) {
    viewModel.redrawCanvas.collect(SurfaceCanvasBufferCollector(view))
}
