package net.lanretra.animemaker.activity.canvas.composable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.lanretra.animemaker.R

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
            // The timer button's onClick is empty. It works only as a labelled speed icon next to
            // the dropdown that actually changes the speed.
            Icon(
                painter = rememberVectorPainter(Icons.Default.Timer),
                contentDescription = stringResource(id = R.string.speed),
            )
        }
        // The end padding adds to the row's own 2 dp spacing. This sets the frame navigation group
        // a little further apart from the speed control.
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
            Icon(
                painter = rememberVectorPainter(Icons.Default.FastRewind),
                contentDescription = stringResource(id = R.string.previous_frame),
            )
        }

        // Next
        IconButton(
            onClick = onNextButtonClicked,
        ) {
            Icon(
                painter = rememberVectorPainter(Icons.Default.FastForward),
                contentDescription = stringResource(id = R.string.next_frame),
            )
        }

        // The two weighted spacers share the leftover width equally. This splits the row into
        // three groups: timing and frame navigation, add and outline, and upload. spacedBy's
        // center alignment only matters when no leftover width remains.
        Spacer(modifier = Modifier.weight(1f))

        // Add
        IconButton(
            onClick = onAddButtonClicked,
        ) {
            Icon(
                painter = rememberVectorPainter(Icons.Default.Add),
                contentDescription = stringResource(id = R.string.add),
            )
        }

        // Outline
        IconButton(
            onClick = onOutlineButtonClicked,
        ) {
            // Outline uses the ContentCopy icon, so its meaning rests on the content description
            // rather than the picture.
            Icon(
                painter = rememberVectorPainter(Icons.Default.ContentCopy),
                contentDescription = stringResource(id = R.string.outline),
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        // Upload
        IconButton(
            onClick = onUploadButtonClicked,
        ) {
            Icon(
                painter = rememberVectorPainter(Icons.Default.CloudUpload),
                contentDescription = stringResource(id = R.string.upload),
            )
        }
    }
}
