/*
 * Resets the view's zoom on every minimum-zoom emission, suspending while the flow is collected.
 */
package net.lanretra.animemaker.activity.canvas

import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View

suspend fun surfaceCanvasV2Lifecycle(viewModel: CanvasViewModel, view: SurfaceCanvasV2View) {
    viewModel.minZoom.collect(MinZoomCollector(view))
}
