/*
 * Forwards each non-null redraw command to the view, suspending while the flow is collected.
 */
package net.lanretra.animemaker.activity.canvas

import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View

suspend fun surfaceCanvasV2Events(viewModel: CanvasViewModel, view: SurfaceCanvasV2View) {
    viewModel.redrawCommand.collect(RedrawCommandCollector(view))
}
