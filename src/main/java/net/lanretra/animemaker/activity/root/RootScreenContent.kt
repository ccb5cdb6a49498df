/*
 * Renders the root screen body by reading the current UI state and the view model's realm,
 * renderer and file-reload values, then passing them with navigation callbacks to MainContent.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

class RootScreenContent(
    private val viewModel: RootViewModel,
    private val navController: NavHostController,
    private val webViewsController: RootWebViewsController,
    private val uiState: State<RootUIState>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the State value inside the composable makes this body recompose whenever the
        // root UI state changes.
        val state = uiState.value
        val realm = viewModel.realm
        val renderer = viewModel.renderer
        val reloadFiles = viewModel.reloadFiles
        MainContent(
            navController = navController,
            rootScreenState = state,
            webViewsController = webViewsController,
            realm = realm,
            renderer = renderer,
            onHome = {
                navController.navigate(Tab.Home.route())
            },
            onCanvasFinished = { contentHash ->
                viewModel.onCanvasFinished(
                    selectedTab = navController.currentTab(),
                    uploadedAnimeURL = contentHash
                )
            },
            modifier = Modifier.padding(padding),
            reloadFiles = reloadFiles,
        )

    }
}
