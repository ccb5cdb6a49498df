/*
 * Ends a Compose disposable effect by unregistering its lifecycle observer.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val lifecycleObserver: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        lifecycle.removeObserver(lifecycleObserver)
    }
}
