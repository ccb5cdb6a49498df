/*
 * Builds the top bar for the tab the navigation controller currently shows, with the share text
 * that the web view controller returns for that tab.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class RootTopBarContent(private val navController: NavHostController,
                        private val webViewsController: RootWebViewsController) {
    @Composable
    operator fun invoke() {
        TopBar(
            tab = currentTab(navController),
            shareText = webViewsController.shareText(currentTab(navController))
        )
    }
}
