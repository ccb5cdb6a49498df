/*
 * Draws the bar of playback and editing controls under the canvas with Jetpack Compose. The
 * view-model overload reads the view model's state flows, then passes those values and its tap
 * handlers down to the stateless MainContent, so every state change recomposes the bar.
 * MainContent decides which buttons show and which are enabled from the layer mode, the play state
 * and the frame count. It also stacks the zoom and frame labels over the row. The previews call
 * MainContent directly with fixed values, and a second CanvasFooter overload builds a plainer row
 * from bare values and callbacks.
 */
package net.lanretra.animemaker.activity.canvas.composable

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.canvas.CanvasViewModel
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.theme.AppTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Timer
import androidx.compose.ui.graphics.Color

/**
 * Wraps MainContent in AppTheme, so the MaterialTheme colours that MainContent reads come from the
 * app theme; the previews call MainContent without this wrapper.
 */
@Composable
fun CanvasFooter(viewModel: CanvasViewModel) {
    // collectAsState with no initial value reads the flow's current value, and each new emission
    // recomposes this function with fresh arguments.
    val isPlaying by viewModel.isPlaying.collectAsState()
    val layerMode by viewModel.layerMode.collectAsState()
    val currentFrameIndex by viewModel.currentFrameIndex.collectAsState()
    val zoomLevel by viewModel.zoomLevel.collectAsState()
    val frameCount by viewModel.frameCount.collectAsState()
    AppTheme {
        // Handlers are passed as method references, so MainContent never touches the view model
        // and can be previewed with fixed values.
        MainContent(
            mode = layerMode,
            isPlaying = isPlaying,
            zoomLevel = zoomLevel,
            currentFrameIndex = currentFrameIndex,
            frameCount = frameCount,
            onPlayTap = viewModel::onPlayButtonTap,
            onPrevTap = viewModel::onPrevButtonTap,
            onNextTap = viewModel::onNextButtonTap,
            onAddTap = viewModel::onAddButtonTap,
            onOutlineTap = viewModel::onOutlineButtonTap,
            onSpeedTap = viewModel::onSpeedButtonTap,
            onUploadTap = viewModel::onUploadButtonDidTap,
        )
    }
}

/**
 * Holds no state of its own, and its callbacks default to no-ops, so previews can leave them out.
 */
@Composable
private fun MainContent(
    mode: LayerMode,
    isPlaying: Boolean,
    zoomLevel: Float,
    currentFrameIndex: Int,
    frameCount: Int,
    onPlayTap: () -> Unit = {},
    onPrevTap: () -> Unit = {},
    onNextTap: () -> Unit = {},
    onAddTap: () -> Unit = {},
    onOutlineTap: () -> Unit = {},
    onSpeedTap: () -> Unit = {},
    onUploadTap: () -> Unit = {},
) {
    // Created on each composition from onBackground; its disabledContentColor is reused below as
    // the zoom label's colour, so that text matches a greyed-out button.
    val iconButtonColors = IconButtonDefaults.iconButtonColors(
        contentColor = MaterialTheme.colorScheme.onBackground,
    )

    // Children of this Box are drawn in order at TopStart, so the label boxes sit over the button
    // row, and their zIndex(1f) keeps them above it.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // buttons
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxWidth()
        ) {
            // Playback needs Canvas mode and at least two frames; with frameCount 1 the button is
            // disabled, as in the OneFrame preview.
            IconButton(
                colors = iconButtonColors,
                enabled = mode == LayerMode.Canvas && frameCount > 1,
                onClick = onPlayTap
            ) {
                // The icon toggles between pause and play with isPlaying, but the content
                // description uses the play string in both states.
                Icon(
                    painter = rememberVectorPainter(
                        if (isPlaying) Icons.Default.Pause
                        else Icons.Default.PlayArrow
                    ),
                    contentDescription = stringResource(R.string.play)
                )
            }
            // The second slot switches buttons: speed while playing, previous frame otherwise. The
            // speed button sets no enabled flag, so IconButton's default leaves it enabled
            // whenever it is shown.
            if (isPlaying) {
                IconButton(
                    colors = iconButtonColors,
                    onClick = onSpeedTap
                ) {
                    Icon(
                        painter = rememberVectorPainter(image = Icons.Default.Timer),
                        contentDescription = stringResource(R.string.speed)
                    )
                }
            } else {
                IconButton(
                    colors = iconButtonColors,
                    enabled = mode == LayerMode.Canvas && frameCount > 1,
                    onClick = onPrevTap
                ) {
                    Icon(
                        painter = rememberVectorPainter(Icons.Default.FastRewind),
                        contentDescription = stringResource(R.string.previous_frame)
                    )
                }
            }
            // alpha only hides the button; it still takes its slot in the SpaceBetween row, so the
            // other buttons keep their places, and it is disabled while playing.
            IconButton(
                modifier = Modifier.alpha(if (isPlaying) 0f else 1f),
                colors = iconButtonColors,
                enabled = mode == LayerMode.Canvas && frameCount > 1 && !isPlaying,
                onClick = onNextTap
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.FastForward),
                    contentDescription = stringResource(R.string.next_frame)
                )
            }
            // Add is gated only on Canvas mode and not playing, unlike next and previous, so it
            // stays usable with a single frame.
            IconButton(
                modifier = Modifier.alpha(if (isPlaying) 0f else 1f),
                colors = iconButtonColors,
                enabled = mode == LayerMode.Canvas && !isPlaying,
                onClick = onAddTap
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.Add),
                    contentDescription = stringResource(R.string.add)
                )
            }
            // Outline ignores the layer mode, so it stays enabled in Background mode and is
            // disabled only during playback.
            IconButton(
                modifier = Modifier.alpha(if (isPlaying) 0f else 1f),
                colors = iconButtonColors,
                enabled = !isPlaying,
                onClick = onOutlineTap
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.ContentCopy),
                    contentDescription = stringResource(R.string.outline)
                )
            }
            // Upload sets no enabled flag, so it stays tappable in every mode, even while playing.
            IconButton(
                colors = iconButtonColors,
                onClick = onUploadTap
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.CloudUpload),
                    contentDescription = stringResource(R.string.upload)
                )
            }
        }
        // A 50dp box anchored at BottomCenter puts the zoom label under the middle of the row;
        // %.1f rounds to one decimal, so a zoom of 2.83333 reads "2.8x", and String.format uses
        // the default locale, which can make the separator a comma.
        Box(modifier = Modifier
            .height(50.dp)
            .zIndex(1f)
            .fillMaxWidth(),
            contentAlignment = Alignment.BottomCenter
        ) {
            Text(
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                color = iconButtonColors.disabledContentColor,
                text = String.format("%.1fx", zoomLevel)
            )
        }

        // The top-centre label depends on the layer mode and uses the same 50dp box as the zoom
        // label, only aligned to TopCenter.
        when (mode) {
            LayerMode.Canvas -> {
                Box(modifier = Modifier
                    .height(50.dp)
                    .zIndex(1f)
                    .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // currentFrameIndex is zero-based, so one is added for display; index 1 of 999
                    // frames reads "2 / 999".
                    Text(
                        style = MaterialTheme.typography.labelSmall,
                        color = iconButtonColors.contentColor,
                        text = "${currentFrameIndex + 1} / $frameCount",
                    )
                }
            }
            LayerMode.Background -> {
                Box(modifier = Modifier
                    .height(50.dp)
                    .zIndex(1f)
                    .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // Background mode shows a fixed label in place of the counter, since the frame
                    // buttons are disabled in that mode.
                    Text(
                        style = MaterialTheme.typography.labelSmall,
                        color = iconButtonColors.contentColor,
                        text = "Background Mode"
                    )
                }
            }
        }
    }
}

/**
 * Each preview is 480 by 64 dp. This one uses one frame, so play, previous and next render
 * disabled.
 */
@Preview(widthDp = 480, heightDp = 64,)
@Composable
private fun OneFrame() {
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = false,
        zoomLevel = 1f,
        currentFrameIndex = 1,
        frameCount = 1,
    )
}
@Preview(widthDp = 480, heightDp = 64,)
@Composable
private fun ManyFrames() {
    // Shows a three-digit frame count and a fractional zoom, which renders as "2.8x".
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = false,
        zoomLevel = 2.83333f,
        currentFrameIndex = 1,
        frameCount = 999,
    )
}

@Preview(widthDp = 480, heightDp = 64,)
@Composable
private fun Background() {
    // Shows the Background mode label, with play, previous, next and add disabled.
    MainContent(
        mode = LayerMode.Background,
        isPlaying = false,
        zoomLevel = 3.444f,
        currentFrameIndex = 1,
        frameCount = 3,
    )
}

@Preview(widthDp = 480, heightDp = 64,)
@Composable
private fun Playing() {
    // Shows the playing layout: a pause icon, the speed button in the previous-frame slot, and
    // next, add and outline turned invisible.
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = true,
        zoomLevel = 1f,
        currentFrameIndex = 999,
        frameCount = 999,
    )
}

@Preview(widthDp = 480, heightDp = 64, uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun PreviewNight() {
    // Same state as Playing but stopped, rendered with the night UI mode flag.
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = false,
        zoomLevel = 1f,
        currentFrameIndex = 999,
        frameCount = 999,
    )
}

/**
 * Builds the bar from bare values and callbacks instead of the view model; it has no play button
 * or enabled rules, and a speed change reaches the caller only through SpeedSelectorDropdownMenu's
 * onSpeedChanged.
 */
@Composable
@Preview
internal fun CanvasFooter(
    speed: Int,
    onSpeedChanged: (Int) -> Unit,
    onPrevButtonClicked: () -> Unit,
    onNextButtonClicked: () -> Unit,
    onAddButtonClicked: () -> Unit,
    onOutlineButtonClicked: () -> Unit,
    onUploadButtonClicked: () -> Unit,
) {
    // The background is fixed white rather than a theme colour; spacedBy puts 2dp between the
    // children.
    Row(
        horizontalArrangement = Arrangement.spacedBy(
            space = 2.dp,
            alignment = Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White),
    ) {
        // Timer
        IconButton(
            onClick = {},
        ) {
            // The timer icon's button has an empty onClick, so tapping it does nothing here.
            Icon(
                painter = rememberVectorPainter(Icons.Default.Timer),
                contentDescription = stringResource(id = R.string.speed),
            )
        }
        // Receives the current speed and the change callback unchanged, with 4dp of end padding on
        // its icon button.
        SpeedSelectorDropdownMenu(
            speed = speed,
            onSpeedChanged = onSpeedChanged,
            iconButtonModifier = Modifier
                .padding(end = 4.dp),
        )

        // Prev
        IconButton(
            onClick = onPrevButtonClicked,
        ) {
            // Previous-frame button, always enabled in this overload.
            Icon(
                painter = rememberVectorPainter(Icons.Default.FastRewind),
                contentDescription = stringResource(id = R.string.previous_frame),
            )
        }

        // Next
        IconButton(
            onClick = onNextButtonClicked,
        ) {
            // Next-frame button, likewise enabled with no play-state or frame-count check.
            Icon(
                painter = rememberVectorPainter(Icons.Default.FastForward),
                contentDescription = stringResource(id = R.string.next_frame),
            )
        }

        // This spacer and the one after Outline both have weight 1f, so they split the leftover
        // width evenly: Add and Outline land in the middle and Upload at the right edge.
        Spacer(modifier = Modifier.weight(1f))

        // Add
        IconButton(
            onClick = onAddButtonClicked,
        ) {
            // Add forwards straight to onAddButtonClicked, with no layer-mode check as in
            // MainContent.
            Icon(
                painter = rememberVectorPainter(Icons.Default.Add),
                contentDescription = stringResource(id = R.string.add),
            )
        }

        // Outline
        IconButton(
            onClick = onOutlineButtonClicked,
        ) {
            // Outline reuses the copy icon, as MainContent does.
            Icon(
                painter = rememberVectorPainter(Icons.Default.ContentCopy),
                contentDescription = stringResource(id = R.string.outline),
            )
        }

        // Second weighted spacer, matching the first so the middle group stays centred.
        Spacer(modifier = Modifier.weight(1f))

        // Upload
        IconButton(
            onClick = onUploadButtonClicked,
        ) {
            // Upload sits last in the row, pushed to the far right by the spacer before it.
            Icon(
                painter = rememberVectorPainter(Icons.Default.CloudUpload),
                contentDescription = stringResource(id = R.string.upload),
            )
        }
    }
}
