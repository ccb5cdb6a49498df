/*
 * Draws the canvas screen's bottom toolbar: a row of icon buttons for playback, frame navigation,
 * adding, outline, speed and sharing, with small labels laid over it. CanvasFooter reads five
 * state flows from CanvasViewModel and passes their current values into the stateless MainContent,
 * which sends every tap back to the view model as a plain callback. Which buttons are enabled or
 * visible depends on three things: the layer mode, the frame count and whether playback is
 * running. The previews call MainContent directly with fixed values, so they need no view model.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesomeMosaic
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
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
import net.lanretra.animemaker.theme.AppTheme

/**
 * Each collectAsState call subscribes to one view model flow, so any new value on any of them
 * recomposes the footer. The lambdas only forward taps: the share button is wired to
 * onUploadButtonDidTap. AppTheme wraps MainContent so that the MaterialTheme colors and typography
 * read inside it come from the app theme.
 */
@Composable
fun CanvasFooter(viewModel: CanvasViewModel) {
    val isPlaying by viewModel.isPlaying.collectAsState()
    val layerMode by viewModel.layerMode.collectAsState()
    val currentFrameIndex by viewModel.currentFrameIndex.collectAsState()
    val zoomLevel by viewModel.zoomLevel.collectAsState()
    val frameCount by viewModel.frameCount.collectAsState()

    AppTheme {
        MainContent(
            mode = layerMode,
            isPlaying = isPlaying,
            zoomLevel = zoomLevel,
            currentFrameIndex = currentFrameIndex,
            framesCount = frameCount,
            onPlayButtonTap = {
                viewModel.onPlayButtonTap()
            },
            onPrevButtonTap = {
                viewModel.onPrevButtonTap()
            },
            onNextButtonTap = {
                viewModel.onNextButtonTap()
            },
            onAddButtonTap = {
                viewModel.onAddButtonTap()
            },
            onOutlineButtonTap = {
                viewModel.onOutlineButtonTap()
            },
            onSpeedButtonTap = {
                viewModel.onSpeedButtonTap()
            },
            onUploadButtonTap = {
                viewModel.onUploadButtonDidTap()
            },
        )
    }
}

/**
 * Every callback defaults to an empty lambda, which lets the previews build the footer with state
 * values alone.
 */
@Composable
private fun MainContent(
    mode: LayerMode,
    isPlaying: Boolean,
    zoomLevel: Float,
    currentFrameIndex: Int,
    framesCount: Int,
    onPlayButtonTap: () -> Unit = {},
    onPrevButtonTap: () -> Unit = {},
    onNextButtonTap: () -> Unit = {},
    onAddButtonTap: () -> Unit = {},
    onOutlineButtonTap: () -> Unit = {},
    onSpeedButtonTap: () -> Unit = {},
    onUploadButtonTap: () -> Unit = {},
) {
    // One color set is shared by every button, and the labels below read its contentColor. This
    // keeps icons and text the same color in light and dark schemes.
    val colors = IconButtonDefaults.iconButtonColors(
        contentColor = MaterialTheme.colorScheme.onBackground,
    )
    // The Box stacks the button row and the label boxes in the same space, anchored at the top
    // start. zIndex(1f) on the labels draws them above the row.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Play needs Canvas mode and at least two frames, so with framesCount 1 it is
            // disabled. The icon switches to Pause while playing but keeps the same onClick, so
            // the view model decides whether a tap starts or stops playback.
            IconButton(
                onClick = onPlayButtonTap,
                enabled = (mode == LayerMode.Canvas) && (framesCount > 1),
                colors = colors,
            ) {
                Icon(
                    painter = rememberVectorPainter(
                        if (isPlaying) {
                            Icons.Default.Pause
                        } else {
                            Icons.Default.PlayArrow
                        }
                    ),
                    contentDescription = stringResource(R.string.play),
                )
            }

            // During playback the previous-frame slot is replaced by the speed button. The speed
            // button sets no enabled condition, so it stays tappable in any mode.
            if (isPlaying) {
                IconButton(
                    onClick = onSpeedButtonTap,
                    colors = colors,
                ) {
                    Icon(
                        painter = rememberVectorPainter(Icons.Default.Speed),
                        contentDescription = stringResource(R.string.speed),
                    )
                }
            } else {
                // The previous-frame button has the same condition as play: Canvas mode and more
                // than one frame.
                IconButton(
                    onClick = onPrevButtonTap,
                    enabled = (mode == LayerMode.Canvas) && (framesCount > 1),
                    colors = colors,
                ) {
                    Icon(
                        painter = rememberVectorPainter(Icons.Default.NavigateBefore),
                        contentDescription = stringResource(R.string.previous_frame),
                    )
                }
            }
            // While playing, this button, Add and Outline are made invisible with alpha 0 and are
            // also disabled, rather than removed. They keep their slots, so the SpaceBetween
            // spacing of the row does not shift when playback starts or stops.
            IconButton(
                onClick = onNextButtonTap,
                modifier = Modifier.alpha(if (isPlaying) 0f else 1f),
                enabled = (mode == LayerMode.Canvas) && (framesCount > 1) && !isPlaying,
                colors = colors,
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.NavigateNext),
                    contentDescription = stringResource(R.string.next_frame),
                )
            }
            // Unlike navigation, adding a frame does not depend on the frame count. It needs only
            // Canvas mode and playback stopped.
            IconButton(
                onClick = onAddButtonTap,
                modifier = Modifier.alpha(if (isPlaying) 0f else 1f),
                enabled = (mode == LayerMode.Canvas) && !isPlaying,
                colors = colors,
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.Add),
                    contentDescription = stringResource(R.string.add),
                )
            }
            // Outline is the only mode-independent toggle here. It is blocked only during
            // playback.
            IconButton(
                onClick = onOutlineButtonTap,
                modifier = Modifier.alpha(if (isPlaying) 0f else 1f),
                enabled = !isPlaying,
                colors = colors,
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.AutoAwesomeMosaic),
                    contentDescription = stringResource(R.string.outline),
                )
            }
            // Share has no enabled condition, so it works in both modes and during playback.
            IconButton(
                onClick = onUploadButtonTap,
                colors = colors,
            ) {
                Icon(
                    painter = rememberVectorPainter(Icons.Default.Share),
                    contentDescription = stringResource(R.string.share),
                )
            }
        }
        // The zoom label appears only above 1.0x. It sits at the bottom of a 50 dp strip, while
        // the frame counter sits at the top of the same strip.
        if (zoomLevel > 1.0f) {
            Box(
                modifier = Modifier
                    .height(50.dp)
                    .zIndex(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // %.1f rounds to one decimal place, so 2.83333 shows as "Zoom: 2.8x".
                Text(
                    text = "Zoom: %.1fx".format(zoomLevel),
                    color = colors.contentColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        when (mode) {
            // The counter is one-based: with currentFrameIndex 0 and three frames it reads "1 /
            // 3".
            LayerMode.Canvas -> {
                Box(
                    modifier = Modifier
                        .height(50.dp)
                        .zIndex(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Text(
                        text = "${currentFrameIndex + 1} / $framesCount",
                        color = colors.contentColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // In Background mode the frame counter is replaced by a fixed mode label. The
            // navigation buttons above are disabled in this mode, because they all require Canvas
            // mode.
            LayerMode.Background -> {
                Box(
                    modifier = Modifier
                        .height(50.dp)
                        .zIndex(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Text(
                        text = "Background Mode",
                        color = colors.contentColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * With one frame, play, previous and next are disabled, and at zoom 1.0 no zoom label is drawn.
 */
@Preview
@Composable
private fun OneFrame() {
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = false,
        zoomLevel = 1.0f,
        currentFrameIndex = 1,
        framesCount = 1,
    )
}

/**
 * The zoom of 2.83333 renders as "Zoom: 2.8x", and the counter shows "2 / 999". This checks how a
 * wide counter fits next to the zoom label.
 */
@Preview
@Composable
private fun ManyFrames() {
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = false,
        zoomLevel = 2.83333f,
        currentFrameIndex = 1,
        framesCount = 999,
    )
}

/**
 * Shows the mode label in place of the counter, with "Zoom: 3.4x" beneath it. Play and navigation
 * are disabled, but Add is disabled too, since it also requires Canvas mode.
 */
@Preview
@Composable
private fun Background() {
    MainContent(
        mode = LayerMode.Background,
        isPlaying = false,
        zoomLevel = 3.444f,
        currentFrameIndex = 1,
        framesCount = 3,
    )
}

/**
 * Shows the pause icon and the speed button, and Next, Add and Outline become invisible. The share
 * button stays visible.
 */
@Preview
@Composable
private fun Playing() {
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = true,
        zoomLevel = 1.0f,
        currentFrameIndex = 999,
        framesCount = 999,
    )
}

/**
 * Renders the stopped Canvas layout under the night UI mode configuration, with no zoom label
 * because the zoom is 1.0.
 */
@Preview(uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun PreviewNight() {
    MainContent(
        mode = LayerMode.Canvas,
        isPlaying = false,
        zoomLevel = 1.0f,
        currentFrameIndex = 999,
        framesCount = 999,
    )
}
