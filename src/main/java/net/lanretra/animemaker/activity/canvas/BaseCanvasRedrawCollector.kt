/*
 * Feeds the view model's redrawBaseCanvas flow into the view, suspending for as long as collection
 * runs.
 */
package net.lanretra.animemaker.activity.canvas

import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView

/**
 * [BackgroundCanvasView]を[ViewModel]のイベントと連動させる。
 */
internal suspend fun baseCanvasEvents(
    viewModel: CanvasViewModel,
    view: BackgroundCanvasView
) {
    viewModel.redrawBaseCanvas.collect(BaseCanvasBitmapCollector(view))
}
