/*
 * Destination content in the shape a navigation composable builder takes. Each time it is invoked
 * it renders TopScreen with the controller and view model fixed at construction, and it ignores
 * both the animation scope and the back stack entry.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class OutlineV3TopScreenDestination(
    private val navController: NavHostController,
    private val viewModel: OutlineV3ViewModel,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        TopScreen(
            navController = navController,
            viewModel = viewModel,
        )
    }
}
