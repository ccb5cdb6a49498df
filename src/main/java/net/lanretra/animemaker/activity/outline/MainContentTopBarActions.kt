/*
 * Supplies the top bar's trailing actions as a composable RowScope lambda object; it shows the
 * setting button only when settings are enabled, and otherwise the row stays empty.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class MainContentTopBarActions(
    private val isSettingEnabled: Boolean,
    private val navController: NavHostController,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        if (isSettingEnabled) {
            SettingButton(
                navController = navController,
            )
        }
    }
}
