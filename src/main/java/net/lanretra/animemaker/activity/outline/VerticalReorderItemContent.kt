/*
 * Draws one frame row of the vertical reorder list as a composable BoxScope lambda that takes a
 * dragging flag. The row's shadow animates between 0 and 16 dp as that flag changes, and the row
 * sits on a surface-coloured background so the shadow lifts it visually. FrameView draws the frame
 * itself with the state's frame ratio, the thumbnail loader and the event handler.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

class VerticalReorderItemContent(
    private val uiState: OutlineV3ViewModel.State,
    private val item: OutlineV3ViewModel.Frame,
    private val thumbnail: suspend (OutlineV3ViewModel.Frame) -> ImageBitmap,
    private val eventHandler: (OutlineV3ViewModel.Event) -> Unit,
) : @Composable BoxScope.(Boolean) -> Unit {
    @Composable
    override fun invoke(
        scope: BoxScope,
        isDragging: Boolean,
    ) {
        // animateDpAsState eases toward each new target instead of jumping, so picking up or
        // dropping an item fades its shadow.
        val elevation by animateDpAsState(if (isDragging) 16.dp else 0.dp, label = "")
        Column(
            modifier = Modifier
                .shadow(elevation = elevation)
                .background(MaterialTheme.colorScheme.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FrameView(
                ratio = uiState.frameRatio,
                frame = item,
                thumbnail = thumbnail,
                eventHandler = eventHandler,
            )
        }
    }
}
