/*
 * On effect disposal, logs the current route and tells the view model a tab switched.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import timber.log.Timber

class TabSwitchDisposable(
    private val viewModel: RootViewModel,
    private val entryDelegate: State<NavBackStackEntry?>
) : DisposableEffectResult {

    override fun dispose() {
        // Falls back to "blank" when no entry or route exists.
        Timber.d( "switch: ${entryDelegate.value?.destination?.route ?: "blank"}")
        viewModel.onTabSwitched()
    }

}
