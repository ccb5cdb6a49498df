/*
 * Two speed pickers in frames per second. The dialog's slider keeps its own position while
 * dragging and reports a whole-number speed only when the drag ends. The dropdown is a button that
 * opens a fixed menu of speeds and reports the one tapped. Neither stores the speed: the caller
 * owns it and passes it back in.
 */
package net.lanretra.animemaker.activity.canvas.composable

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

/**
 * The playing speed (frames per second) on a slider from 0 to maxProgress; each change is saved.
 */
@Composable
fun SpeedDialog(
    currentProgress: Int,
    maxProgress: Int,
    onSpeedChanged: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered once from currentProgress without a key, so a new currentProgress arriving while
    // the dialog is open does not move the slider.
    var progress by remember { mutableFloatStateOf(currentProgress.toFloat()) }
    // steps of maxProgress - 1 puts every stop on a whole number. For maxProgress 30, the 29 inner
    // steps plus both ends give 31 stops, 0 to 30, so toInt loses nothing. The range starts at 0,
    // so 0 fps can be chosen.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.fps, progress.toInt())) },
        text = {
            Slider(
                value = progress,
                onValueChange = { progress = it },
                onValueChangeFinished = { onSpeedChanged(progress.toInt()) },
                valueRange = 0f..maxProgress.toFloat(),
                steps = (maxProgress - 1).coerceAtLeast(0),
            )
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(android.R.string.ok)) }
        },
    )
}

/**
 * The speed as a button that opens a menu of speeds.
 */
@Composable
fun SpeedSelectorDropdownMenu(
    speed: Int,
    onSpeedChanged: (Int) -> Unit,
    iconButtonModifier: Modifier = Modifier,
) {
    // Closed again either on dismiss or right after a pick.
    var expanded by remember { mutableStateOf(false) }
    Column {
        IconButton(onClick = { expanded = true }, modifier = iconButtonModifier) {
            Text(stringResource(R.string.fps, speed))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Only 1 to 20 inclusive is offered. A speed outside that range still shows on the
            // button but has no entry in the menu.
            for (value in SPEEDS) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.fps, value)) },
                    onClick = {
                        expanded = false
                        onSpeedChanged(value)
                    },
                )
            }
        }
    }
}

private val SPEEDS = 1..20
