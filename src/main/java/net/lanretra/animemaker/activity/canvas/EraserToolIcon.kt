/*
 * Draws the eraser tool's icon, called as EraserToolIcon() from composable code through the invoke
 * operator.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

internal object EraserToolIcon {
    @Composable
    operator fun invoke() {
        // The string resource gives screen readers a localized label for this drawable.
        Icon(painter = painterResource(id = R.drawable.canvas_eraser),
            contentDescription = stringResource(R.string.eraser))
    }
}
