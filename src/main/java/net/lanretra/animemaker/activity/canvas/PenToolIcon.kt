/*
 * Draws the pen tool's icon from the Material Edit vector, as MoveToolIcon does, while the bucket
 * and eraser icons load app drawables.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

internal object PenToolIcon {
    @Composable
    operator fun invoke() {
        // The painter is remembered, so recomposition reuses it, and the pen string labels it for
        // accessibility.
        Icon(painter = rememberVectorPainter(Icons.Default.Edit),
            contentDescription = stringResource(R.string.pen))
    }
}
