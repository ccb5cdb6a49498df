/*
 * Shows a debug screen with a switch that forces the premium flag and a button that calls the
 * renderer's deleteCacheDir. DebugActivity creates the billing manager and a CachingRenderer over
 * the activity's cacheDir. It then hands DebugScreen the current premium value and two callbacks.
 * DebugScreen keeps no state of its own: the switch shows the isPremium it receives, and toggling
 * writes back to isDebugPremium.
 */
package net.lanretra.animemaker.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

class DebugActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val billingManager: BillingManager = this.billingManager()
        // Within this activity the renderer is used only for the deleteCacheDir call made by the
        // button callback.
        val renderer = CachingRenderer(cacheDir)

        setContent {
            // collectAsState subscribes during composition, so each write to isDebugPremium in
            // onChangePremium comes back as a new isPremium and moves the switch.
            DebugScreen(
                isPremium = billingManager.isDebugPremium.collectAsState().value,
                onChangePremium = { newValue ->
                    billingManager.isDebugPremium.value = newValue
                },
                onRemoveCache = {
                    renderer.deleteCacheDir()
                }
            )
        }
    }
}

@Composable
fun DebugScreen(
    isPremium: Boolean,
    onChangePremium: (Boolean)-> Unit,
    onRemoveCache: ()->Unit
) {
    Scaffold(
        modifier = Modifier.padding(16.dp)
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row (){
                Text("Force Premium", modifier = Modifier.align(Alignment.CenterVertically))
                // The weighted spacer takes all leftover width, pushing the switch to the row's
                // right edge.
                Spacer(modifier = Modifier.weight(1.0f))
                Switch(
                    checked = isPremium,
                    onCheckedChange = onChangePremium
                )
            }
            Row (){
                Text("Remove bitmap cache", modifier = Modifier.align(Alignment.CenterVertically))
                Spacer(modifier = Modifier.weight(1.0f))
                Button(onClick = onRemoveCache, content = removeButtonContent)
            }
        }
    }
}


/**
 * Previews the premium-on state with no-op callbacks, so toggling does nothing here.
 */
@Preview
@Composable
private fun Preview(){
    DebugScreen(true, {}, {})
}
