/*
 * Builds one item of the reorderable frame list as a composable LazyItemScope lambda over an
 * index. It looks the frame up in items and wraps it in the reorderable library's ReorderableItem
 * with the shared list state. Inside, it draws the same column as VerticalReorderItemContent: an
 * animated shadow over a surface background around FrameView.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

class VerticalReorderListItem(
    private val items: List<OutlineV3ViewModel.Frame>,
    private val state: ReorderableLazyListState,
    private val uiState: OutlineV3ViewModel.State,
    private val thumbnail: suspend (OutlineV3ViewModel.Frame) -> ImageBitmap,
    private val eventHandler: (OutlineV3ViewModel.Event) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items must be the same list the lazy layout was given, or an index past its end throws.
        val item = items[index]
        // The frame itself is passed as the key, so the library tracks the dragged item by that
        // value.
        scope.ReorderableItem(
            state,
            item,
        ) {
            // it is the library's dragging flag for this item: the shadow is 16 dp while the item
            // is dragged and animates back to 0 dp when it is dropped.
            val elevation by animateDpAsState(if (it) 16.dp else 0.dp, label = "")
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
}
