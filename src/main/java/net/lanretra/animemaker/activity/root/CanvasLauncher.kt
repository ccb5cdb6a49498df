/*
 * Starts the canvas screen through a Compose result launcher, building its intent from an optional
 * file id, the billing manager and the context.
 */
package net.lanretra.animemaker.activity.root

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import net.lanretra.animemaker.activity.canvas.CanvasActivity
import net.lanretra.animemaker.service.BillingManager

class CanvasLauncher(private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, private val billingManager: BillingManager, private val context: Context){
    fun open(fileId: String?){
        // A null fileId is passed unchanged to CanvasActivity.makeIntent.
        launcher.launch(CanvasActivity.makeIntent(fileId, billingManager, context))
    }
}
