/*
 * Draws one bottom-bar tab icon, using the tab's label as its content description.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class RootBottomBarTabIcon(private val tab: Tab) {
    @Composable
    operator fun invoke() {
        Icon(imageVector = tabIcon(tab), contentDescription = label(tab))
    }
}
