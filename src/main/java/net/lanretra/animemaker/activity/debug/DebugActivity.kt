/*
 * Shows a Compose debug screen. Its premium switch writes straight into the billing manager's
 * debug flag, and its cache action empties the renderer's cache directory. The flag's state flow
 * is collected, so the switch redraws whenever the value changes.
 */
package net.lanretra.animemaker.activity.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import net.lanretra.animemaker.activity.DebugScreen
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.RemoteConfigResolver

class DebugActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val billingManager = billingManager()
        // The renderer is built once in onCreate, outside composition, so recompositions reuse the
        // same instance and cache directory.
        val renderer = CachingRenderer(cacheDir = cacheDir)

        setContent {

            val isDebugPremium = billingManager.isDebugPremium.collectAsState()
            val debugForceEnable =
                RemoteConfigResolver.debugForceEnable.collectAsState()

            // Keying remember on billingManager keeps one lambda across recompositions, so
            // DebugScreen receives a stable callback.
            val onDebugPremiumChange = remember(billingManager) {
                {  isEnable: Boolean ->
                    billingManager.isDebugPremium.value = isEnable
                }
            }
            val onDebugForceEnableChange = remember {
                {  isEnable: Boolean ->
                    RemoteConfigResolver.debugForceEnable.value = isEnable
                }
            }

            val onDeleteCache = remember(renderer) {
                {
                    renderer.deleteCacheDir()
                }
            }

            DebugScreen(
                isPremium = isDebugPremium.value,
                onChangePremium = onDebugPremiumChange,
                onRemoveCache = onDeleteCache
            )
        }
    }
}
