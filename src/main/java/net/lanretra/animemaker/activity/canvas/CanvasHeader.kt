/*
 * Draws the canvas screen's top toolbar with Jetpack Compose. CanvasHeader collects the view
 * model's state flows (draw mode, playback flag, pen color, undo and redo availability) and passes
 * plain values and tap callbacks into the stateless MainContent. MainContent only renders these
 * values and sends taps back through the callbacks, so the view model stays the single source of
 * state. While playback runs, every toolbar button is disabled.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import net.lanretra.animemaker.R
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.theme.AppTheme

@Composable
fun CanvasHeader(
    viewModel: CanvasViewModel,
) {
    // Each collectAsState subscribes only while the header is in composition, and every new
    // emission recomposes the toolbar with the latest value.
    val drawMode by viewModel.drawMode.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val paletteButtonColor by viewModel.currentPenColor.collectAsState()
    val undoButtonEnable by viewModel.undoButtonEnable.collectAsState()
    val redoButtonEnable by viewModel.redoButtonEnable.collectAsState()
    AppTheme {
        // The lambdas wrap the view model calls so that MainContent depends only on values and
        // functions, and can be shown without a view model.
        MainContent(
            drawMode,
            isPlaying,
            paletteButtonColor,
            undoButtonEnable,
            redoButtonEnable,
            onPenModeButtonTap = { viewModel.onPenModeButtonTap(it) },
            onPalletButtonTap = { viewModel.onPaletteButtonTap() },
            onUndoButtonTap = { viewModel.onUndoButtonTap() },
            onRedoButtonTap = { viewModel.onRedoButtonTap() },
        )
    }
}

/**
 * All callbacks default to no-ops, so a caller can render the toolbar with state alone.
 */
@Composable
private fun MainContent(
    drawMode: AnimeLine.PenMode,
    isPlaying: Boolean,
    paletteButtonColor: Int,
    undoButtonEnable: Boolean,
    redoButtonEnable: Boolean,
    onPenModeButtonTap: (AnimeLine.PenMode) -> Unit = {},
    onPalletButtonTap: () -> Unit = {},
    onUndoButtonTap: () -> Unit = {},
    onRedoButtonTap: () -> Unit = {},
) {
    // These colors are shared by the four mode buttons and by undo and redo. The palette button
    // keeps the default colors because its images set their own look.
    val iconButtonColor = IconButtonDefaults.iconButtonColors(
        contentColor = MaterialTheme.colorScheme.onBackground,
    )
    // SpaceBetween spreads the seven buttons evenly across the full width.
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The circle behind a mode button turns surfaceVariant only when drawMode equals that
        // button's mode. For example, with drawMode Bucket, only the second button is filled.
        // Tapping a button always sends its own mode, even when that mode is already selected.
        IconButton(
            enabled = !isPlaying,
            modifier = Modifier.background(
                color = if (drawMode == AnimeLine.PenMode.Pen) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                shape = CircleShape
            ), onClick = { onPenModeButtonTap(AnimeLine.PenMode.Pen) },
            colors = iconButtonColor,
        ) {
        }
        IconButton(
            enabled = !isPlaying,
            modifier = Modifier.background(
                color = if (drawMode == AnimeLine.PenMode.Bucket) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                shape = CircleShape
            ), onClick = { onPenModeButtonTap(AnimeLine.PenMode.Bucket) },
            colors = iconButtonColor,
        ) {
        }
        IconButton(
            enabled = !isPlaying,
            modifier = Modifier.background(
                color = if (drawMode == AnimeLine.PenMode.Eraser) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                shape = CircleShape
            ), onClick = { onPenModeButtonTap(AnimeLine.PenMode.Eraser) },
            colors = iconButtonColor,
        ) {
        }
        IconButton(
            enabled = !isPlaying,
            modifier = Modifier.background(
                color = if (drawMode == AnimeLine.PenMode.Move) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                shape = CircleShape
            ), onClick = { onPenModeButtonTap(AnimeLine.PenMode.Move) },
            colors = iconButtonColor,
        ) {
        }
        // The palette button shows its state through its images, not through IconButton content
        // colors.
        IconButton(
            enabled = !isPlaying,
            onClick = onPalletButtonTap
        ) {
            // Both images sit at the same top-start corner, and zIndex puts the overlay above the
            // base.
            Box(contentAlignment = Alignment.TopStart) {
                // Alpha drops to 0.4 during playback, so the images look disabled to match the
                // button's disabled state.
                Image(
                    painterResource(R.drawable.palette_base),
                    contentDescription = stringResource(R.string.palette),
                    modifier = Modifier.zIndex(1f),
                    alpha = if (isPlaying) 0.4f else 1f
                )
                Image(
                    painterResource(R.drawable.palette_overlay),
                    contentDescription = stringResource(R.string.palette),
                    modifier = Modifier.zIndex(2f),
                    alpha = if (isPlaying) 0.4f else 1f,
                    colorFilter = ColorFilter.tint(Color(paletteButtonColor))
                )
            }
        }
        // Undo needs history to be available and playback to be stopped; if either fails, the
        // button is disabled.
        IconButton(
            enabled = undoButtonEnable && !isPlaying,
            onClick = onUndoButtonTap,
            colors = iconButtonColor,
        ) {
        }
        IconButton(
            enabled = redoButtonEnable && !isPlaying,
            onClick = onRedoButtonTap,
            colors = iconButtonColor,
        ) {
        }
    }
}

@Preview
@Composable
private fun Preview() {
    // The preview renders only an empty theme and no toolbar.
    AppTheme {
    }
}
