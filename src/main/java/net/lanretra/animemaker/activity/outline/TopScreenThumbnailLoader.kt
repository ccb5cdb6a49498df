/*
 * Turns the view model's thumbnail lookup into a suspending per-frame loader by passing only the
 * frame's frameId and returning its nullable result as is.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.ui.graphics.ImageBitmap

class TopScreenThumbnailLoader(
    private val viewModel: OutlineV3ViewModel,
) : suspend (OutlineV3ViewModel.Frame) -> ImageBitmap? {
    override suspend fun invoke(frame: OutlineV3ViewModel.Frame): ImageBitmap? {
        return viewModel.getThumbnail(frame.frameId)
    }
}
