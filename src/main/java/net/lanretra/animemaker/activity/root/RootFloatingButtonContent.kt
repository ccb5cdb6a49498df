/*
 * Wraps FloatingComposeButton as a no-argument composable, forwarding the view model and
 * navigation controller given at construction.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class RootFloatingButtonContent(private val viewModel: RootViewModel,
                                private val navController: NavHostController
) {
    @Composable
    operator fun invoke() {
        FloatingComposeButton(
            viewModel = viewModel,
            navHostController = navController
        )
    }
}
