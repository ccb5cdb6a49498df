/*
 * Draws the bucket tool's icon; the invoke operator lets composable code call it as
 * BucketToolIcon().
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

internal object BucketToolIcon {
    @Composable
    operator fun invoke() {
        // With no tint given, Material3 colours the drawable with the current content color.
        Icon(painter = painterResource(id = R.drawable.canvas_bucket),
            contentDescription = stringResource(R.string.bucket))
    }
}
