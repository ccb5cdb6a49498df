/*
 * Builds the toolbar shown above the drawing canvas. The view-model overload of CanvasHeader
 * collects five state flows from CanvasViewModel: draw mode, playback, pen color and undo/redo
 * availability. It passes that snapshot to the private MainContent, which draws a row of tool
 * buttons and sends each tap back to the view model through bound method references. While
 * playback runs, every button is disabled and the palette images are dimmed. The second overload
 * draws a lighter toggle row for the same four tools from a CanvasBrushMode value and a change
 * callback, and keeps no state of its own.
 */
package net.lanretra.animemaker.activity.canvas.composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.zIndex
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.canvas.CanvasViewModel
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.theme.AppTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.IconToggleButton
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

@Composable
fun CanvasHeader(viewModel: CanvasViewModel) {
    // Each collectAsState subscribes for as long as this composable is in the composition, so any
    // new emission recomposes it and pushes the fresh value into MainContent.
    val drawMode by viewModel.drawMode.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val paletteButtonColor by viewModel.currentPenColor.collectAsState()
    val undoButtonEnable by viewModel.undoButtonEnable.collectAsState()
    val redoButtonEnable by viewModel.redoButtonEnable.collectAsState()
    // MainContent reads MaterialTheme.colorScheme everywhere, so it has to be wrapped in AppTheme
    // to pick up the app's colors.
    AppTheme {
        // Passing bound references keeps MainContent unaware of the view model. The pen-mode
        // handler is the only one that takes an argument: the PenMode of the tapped button.
        MainContent(
            mode = drawMode,
            isPlaying = isPlaying,
            paletteButtonColor = paletteButtonColor,
            undoEnabled = undoButtonEnable,
            redoEnabled = redoButtonEnable,
            onPenModeTap = viewModel::onPenModeButtonTap,
            onPaletteTap = viewModel::onPaletteButtonTap,
            onUndoTap = viewModel::onUndoButtonTap,
            onRedoTap = viewModel::onRedoButtonTap,
        )
    }
}

/**
 * Stateless renderer. The callbacks default to no-ops, which is what lets the preview call it with
 * only the five state values.
 */
@Composable
private fun MainContent(
    mode: AnimeLine.PenMode,
    isPlaying: Boolean,
    paletteButtonColor: Int,
    undoEnabled: Boolean,
    redoEnabled: Boolean,
    onPenModeTap: (AnimeLine.PenMode) -> Unit = {},
    onPaletteTap: () -> Unit = {},
    onUndoTap: () -> Unit = {},
    onRedoTap: () -> Unit = {},
) {
    // One shared color set gives the mode, undo and redo buttons an onBackground content color.
    // The palette button does not use it and keeps the default colors.
    val colors = IconButtonDefaults.iconButtonColors(
        contentColor = MaterialTheme.colorScheme.onBackground
    )
    // SpaceBetween spreads the seven buttons across the full width, with the outer ones flush to
    // the edges.
    Row(
        modifier = Modifier
            .background(color = MaterialTheme.colorScheme.background)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Each of the four mode buttons reports its own mode when tapped, including when it is
        // already selected. The circular surfaceVariant fill marks whichever button equals mode;
        // for example, with mode Bucket only the second button is filled.
        IconButton(
            onClick = { onPenModeTap(AnimeLine.PenMode.Pen) },
            modifier = Modifier.background(
                color =
                if (mode == AnimeLine.PenMode.Pen) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color.Transparent
                }, shape = CircleShape
            ),
            enabled = !isPlaying,
            colors = colors
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_pen),
                contentDescription = "pen",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
        IconButton(
            onClick = { onPenModeTap(AnimeLine.PenMode.Bucket) },
            modifier = Modifier.background(
                color =
                if (mode == AnimeLine.PenMode.Bucket) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color.Transparent
                }, shape = CircleShape
            ),
            enabled = !isPlaying,
            colors = colors
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_bucket),
                contentDescription = "bucket",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
        IconButton(
            onClick = { onPenModeTap(AnimeLine.PenMode.Eraser) },
            modifier = Modifier.background(
                color =
                if (mode == AnimeLine.PenMode.Eraser) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color.Transparent
                }, shape = CircleShape
            ),
            enabled = !isPlaying,
            colors = colors
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_eraser2),
                contentDescription = "eraser",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
        // Move mode follows the same pattern as the three buttons before it.
        IconButton(
            onClick = { onPenModeTap(AnimeLine.PenMode.Move) },
            modifier = Modifier.background(
                color =
                if (mode == AnimeLine.PenMode.Move) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color.Transparent
                }, shape = CircleShape
            ),
            enabled = !isPlaying,
            colors = colors
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_hand),
                contentDescription = "move",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
        // The palette button's content is two images stacked in a Box. The base sits at zIndex 1
        // and the tinted overlay at zIndex 2, so the overlay always draws on top.
        IconButton(
            onClick = onPaletteTap,
            enabled = !isPlaying
        ) {
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                Image(
                    painter = painterResource(R.drawable.palette_base),
                    contentDescription = stringResource(R.string.palette),
                    modifier = Modifier.zIndex(1f),
                    alpha = if (!isPlaying) {
                        1.0f
                    } else {
                        0.4f
                    },
                )
                Image(
                    painter = painterResource(R.drawable.palette_overlay),
                    contentDescription = stringResource(R.string.palette),
                    modifier = Modifier.zIndex(2f),
                    alpha = if (!isPlaying) {
                        1.0f
                    } else {
                        0.4f
                    },
                    colorFilter = ColorFilter.tint(
                        Color(paletteButtonColor)
                    )
                )
            }
        }
        // Undo needs both the view model's flag and playback stopped. The same rule applies to
        // redo below.
        IconButton(
            onClick = onUndoTap,
            enabled = undoEnabled && !isPlaying,
            colors = colors
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_undo),
                contentDescription = "undo",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
        IconButton(
            onClick = onRedoTap,
            enabled = redoEnabled && !isPlaying,
            colors = colors
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_redo),
                contentDescription = "redo",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}

/**
 * Preview with Move selected, playback off, a zero pen color and undo/redo enabled. The tap
 * callbacks fall back to their no-op defaults.
 */
@Preview
@Composable
private fun Preview() {
    AppTheme {
        MainContent(mode = AnimeLine.PenMode.Move, false, 0, true, true)
    }
}

/**
 * Overload keyed by CanvasBrushMode rather than PenMode. Which button shows as checked comes only
 * from newBrushMode, so the caller must feed the reported mode back for the selection to move. The
 * onCheckedChange boolean is ignored: tapping the checked button reports its mode again instead of
 * unchecking it.
 */
@Composable
internal fun CanvasHeader(
    newBrushMode: CanvasBrushMode,
    onBrushModeChanged: (newBrushMode: CanvasBrushMode) -> Unit,
) {
    // Unlike MainContent, this row is not stretched to full width. The buttons are packed 2dp
    // apart with 8dp side padding.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // pen
        IconToggleButton(
            checked = newBrushMode == CanvasBrushMode.PEN,
            onCheckedChange = { onBrushModeChanged(CanvasBrushMode.PEN) },
        ) {
            // Pen and move use Material icon vectors through rememberVectorPainter, while bucket
            // and eraser load drawable resources.
            Icon(
                painter = rememberVectorPainter(Icons.Filled.Edit),
                contentDescription = stringResource(id = R.string.pen),
            )
        }
        // bucket
        IconToggleButton(
            checked = newBrushMode == CanvasBrushMode.BUCKET,
            onCheckedChange = { onBrushModeChanged(CanvasBrushMode.BUCKET) },
        ) {
            Icon(
                painter = painterResource(id = R.drawable.canvas_bucket),
                contentDescription = stringResource(id = R.string.bucket),
            )
        }
        // eraser
        IconToggleButton(
            checked = newBrushMode == CanvasBrushMode.ERASER,
            onCheckedChange = { onBrushModeChanged(CanvasBrushMode.ERASER) },
        ) {
            Icon(
                painter = painterResource(id = R.drawable.canvas_eraser),
                contentDescription = stringResource(id = R.string.eraser),
            )
        }
        // move
        IconToggleButton(
            checked = newBrushMode == CanvasBrushMode.MOVE,
            onCheckedChange = { onBrushModeChanged(CanvasBrushMode.MOVE) },
        ) {
            Icon(
                painter = rememberVectorPainter(Icons.Filled.Swipe),
                contentDescription = stringResource(id = R.string.move),
            )
        }
    }
}
