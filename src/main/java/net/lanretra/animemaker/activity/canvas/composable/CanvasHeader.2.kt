package net.lanretra.animemaker.activity.canvas.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.lanretra.animemaker.R

/**
 * Header of mutually exclusive brush modes. At most one toggle shows as checked, the one equal to
 * newBrushMode. Each toggle reports its own mode whatever the checked value passed. So tapping the
 * active mode reports that same mode again rather than turning it off.
 */
@Composable
internal fun CanvasHeader(
    newBrushMode: CanvasBrushMode,
    onBrushModeChanged: (newBrushMode: CanvasBrushMode) -> Unit,
) {
    // Only horizontal padding is set here, so the vertical size comes from the toggle buttons.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // pen
        IconToggleButton(
            checked = newBrushMode == CanvasBrushMode.PEN,
            onCheckedChange = { onBrushModeChanged(CanvasBrushMode.PEN) },
        ) {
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
            // Bucket and eraser use drawable resources because no Material icon is imported for
            // them. Pen and move use vector icons.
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
