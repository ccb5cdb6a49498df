/*
 * A dialog for the pen or eraser width, from 1 to 100, that previews the width as a filled dot in
 * the given ARGB colour. Unlike the speed dialog, every slider move is reported at once, truncated
 * to a whole number.
 */
package net.lanretra.animemaker.activity.canvas.composable

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.lanretra.animemaker.R

/**
 * The pen or eraser width on a slider, with a dot of that width in the given colour.
 */
@Composable
fun WidthDialog(
    pen: Int,
    color: Int,
    onPenChanged: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Seeded once from pen. The slider has no steps, so this can hold fractions such as 12.7,
    // which the title and callback show as 12.
    var width by remember { mutableFloatStateOf(pen.toFloat()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.pen_size_point, width.toInt())) },
        text = {
            Column {
                Canvas(modifier = Modifier.fillMaxWidth().height(MAX_WIDTH.dp)) {
                    // width is the dot's diameter in dp, so the radius is half of it in pixels:
                    // width 40 at density 2 gives a 40 px radius. The canvas is MAX_WIDTH dp tall,
                    // so even the largest dot fits.
                    drawCircle(Color(color), radius = width / 2 * density)
                }
                Slider(
                    value = width,
                    onValueChange = {
                        width = it
                        onPenChanged(it.toInt())
                    },
                    valueRange = 1f..MAX_WIDTH.toFloat(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(android.R.string.ok)) }
        },
    )
}

private const val MAX_WIDTH = 100
