/*
 * Draws the move tool's icon from the built-in Material Swipe vector rather than an app drawable,
 * called as MoveToolIcon() in composables.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

internal object MoveToolIcon {
    @Composable
    operator fun invoke() {
        // rememberVectorPainter keeps the painter across recompositions instead of building it
        // again each time.
        Icon(painter = rememberVectorPainter(image = Icons.Default.Swipe), contentDescription = stringResource(R.string.move))
    }
}
