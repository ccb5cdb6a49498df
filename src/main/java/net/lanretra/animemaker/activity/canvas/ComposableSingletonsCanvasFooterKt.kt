package net.lanretra.animemaker.activity.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

// Icon contents for the canvas footer buttons, shared as composable singletons.
object `ComposableSingletons$CanvasFooterKt` {
    /**
     * Each key must stay unique within this object, since Compose uses it to identify the lambda's
     * group. Untracked is enough because the block captures nothing that can change.
     */
    internal val lambda_1 = composableLambdaInstance(
        key = -1612759417,
        tracked = false,
        block = @Composable {
            // Shown on the speed button. The description comes from a string resource, so it
            // follows the device locale.
            Icon(
                painter = rememberVectorPainter(image = Icons.Default.Timer),
                contentDescription = stringResource(R.string.speed)
            )
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * The cast exposes the lambda with the (Composer, Int) parameters that a composable content
     * slot takes.
     */
    internal val lambda_2 = composableLambdaInstance(
        key = -1470045680,
        tracked = false,
        block = @Composable {
            // Icon for stepping back one frame.
            Icon(
                painter = rememberVectorPainter(Icons.Default.FastRewind),
                contentDescription = stringResource(R.string.previous_frame)
            )
        }
    ) as Function2<Composer, Int, Unit>
    internal val lambda_3 = composableLambdaInstance(
        key = -733527197,
        tracked = false,
        block = @Composable {
            // Icon for stepping forward one frame.
            Icon(
                painter = rememberVectorPainter(Icons.Default.FastForward),
                contentDescription = stringResource(R.string.next_frame)
            )
        }
    ) as Function2<Composer, Int, Unit>
    internal val lambda_4 = composableLambdaInstance(
        key = 1095679140,
        tracked = false,
        block = @Composable {
            // Icon for the add action. Its description reuses the generic add string.
            Icon(
                painter = rememberVectorPainter(Icons.Default.Add),
                contentDescription = stringResource(R.string.add)
            )
        }
    ) as Function2<Composer, Int, Unit>
    internal val lambda_5 = composableLambdaInstance(
        key = -1370081819,
        tracked = false,
        block = @Composable {
            // The copy glyph is paired with the outline description, so changing either one alters
            // what screen readers announce for this button.
            Icon(
                painter = rememberVectorPainter(Icons.Default.ContentCopy),
                contentDescription = stringResource(R.string.outline)
            )
        }
    ) as Function2<Composer, Int, Unit>
    internal val lambda_6 = composableLambdaInstance(
        key = 459124518,
        tracked = false,
        block = @Composable {
            // Icon for the upload action.
            Icon(
                painter = rememberVectorPainter(Icons.Default.CloudUpload),
                contentDescription = stringResource(R.string.upload)
            )
        }
    ) as Function2<Composer, Int, Unit>
}
