package net.lanretra.animemaker.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager

class DebugActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val billingManager: BillingManager = this.billingManager()
        // Built once per onCreate over the app cache directory, so the delete callback clears that
        // same directory.
        val renderer = CachingRenderer(cacheDir)

        setContent {
            // The premium flag is collected as Compose state, so writing its value from the switch
            // callback recomposes the screen with the new setting.
            DebugScreen(
                isDebugPremium = billingManager.isDebugPremium.collectAsState().value,
                onChangeDebugPremium = { newValue ->
                    billingManager.isDebugPremium.value = newValue
                },
                onDeleteCacheDir = {
                    renderer.deleteCacheDir()
                }
            )
        }
    }
}
