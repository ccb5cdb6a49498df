/*
 * Supplies the Remove label used as a button's row content, centred vertically inside that row.
 */
package net.lanretra.animemaker.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

val removeButtonContent: @Composable RowScope.() -> Unit =
    { Text("Remove", Modifier.align(Alignment.CenterVertically)) }
