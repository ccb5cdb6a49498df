/*
 * Renders the Notification tab destination by handing the controller's notification web view
 * container and the home-switch callback to WebViewComponent.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class RootNotificationContent(private val webViewsController: RootWebViewsController,
                              private val switchToHome: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WebViewComponent(
            tab = Tab.Notification,
            container = webViewsController.notificationRootWebViewContainer,
            switchToHome = switchToHome
        )
    }
}
