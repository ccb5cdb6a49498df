/*
 * Composable destination that renders the outline setting screen for one file. It forwards its
 * five arguments unchanged, with fileId passed under the parameter name fileID.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.realm.kotlin.Realm
import net.lanretra.animemaker.activity.outline.setting.OutlineSettingScreen
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.renderer.CachingRenderer

@Composable
fun SettingDestination(
    fileId: String,
    screenSize: Size,
    navController: NavHostController,
    realm: Realm,
    renderer: CachingRenderer,
) {
    // Nothing is read from a back stack entry here, so the caller must supply every value.
    OutlineSettingScreen(
        fileID = fileId,
        screenSize = screenSize,
        navController = navController,
        realm = realm,
        renderer = renderer,
    )
}
