/*
 * Builds the bottom bar from the current root UI state and ad request id, giving it the navigation
 * controller and the web view controller's loadTop.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import java.util.UUID

class RootBottomBarContent(private val navController: NavHostController,
                           private val webViewsController: RootWebViewsController,
                           private val uiState: State<RootUIState>,
                           private val adRequestId: State<UUID>
) {
    @Composable
    operator fun invoke() {
        // Both State values are read inside the composable, so a new UI state or a new ad request
        // id triggers recomposition of the bar.
        val state = uiState.value
        val uuid = adRequestId.value
        BottomBar(
            uiState = state,
            adRequestId = uuid,
            navController = navController,
            loadTop = webViewsController::loadTop
        )
    }
}
