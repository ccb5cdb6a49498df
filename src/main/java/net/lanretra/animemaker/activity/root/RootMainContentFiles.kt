/*
 * Adapts FilesScreen to the navigation destination signature. It forwards the Realm database, the
 * caching renderer, the reload flow and the canvas-finished callback given at construction.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import io.realm.kotlin.Realm
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import net.lanretra.animemaker.activity.files.FilesScreen
import net.lanretra.animemaker.renderer.CachingRenderer

class RootMainContentFiles(private val realm: Realm,
                           private val renderer: CachingRenderer,
                           private val reloadFiles: StateFlow<UUID>,
                           private val onCanvasFinished: (animeId: String) -> Unit) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FilesScreen(realm, renderer, reloadFiles, onCanvasFinished)
    }
}
