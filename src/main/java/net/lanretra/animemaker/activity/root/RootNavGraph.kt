/*
 * Stores the root navigation graph's dependencies in a function object of type (NavGraphBuilder)
 * -> Unit, so it can go wherever a graph-builder lambda is expected.
 */
package net.lanretra.animemaker.activity.root

import androidx.navigation.NavGraphBuilder
import io.realm.kotlin.Realm
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import net.lanretra.animemaker.renderer.CachingRenderer

class RootNavGraph(private val webViewsController: RootWebViewsController,
                   private val switchToHome: () -> Unit,
                   private val realm: Realm,
                   private val renderer: CachingRenderer,
                   private val reloadFiles: StateFlow<UUID>,
                   private val onCanvasFinished: (animeId: String) -> Unit
) : (NavGraphBuilder) -> Unit {
    /**
     * Delegates to rootNavGraph with the stored dependencies in declaration order and the received
     * builder last. This way each invocation adds the same destinations to that builder.
     */
    override operator fun invoke(builder: NavGraphBuilder) {
        rootNavGraph(webViewsController, switchToHome, realm, renderer, reloadFiles, onCanvasFinished, builder)
    }
}
