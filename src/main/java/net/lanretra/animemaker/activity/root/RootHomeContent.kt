/*
 * Renders the Home tab destination by handing the controller's home web view container and the
 * home-switch callback to WebViewComponent.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class RootHomeContent(private val webViewsController: RootWebViewsController,
                      private val switchToHome: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WebViewComponent(
            tab = Tab.Home,
            container = webViewsController.homeRootWebViewContainer,
            switchToHome = switchToHome
        )
    }
}
