/*
 * Hosts the outline screen for one file and hands the user's choice back to the calling activity
 * as a result. onCreate reads the file id, current frame id, screen size and layer mode from its
 * intent, then passes them to OutlineV3Screen with the realm, the billing manager and a renderer
 * caching in cacheDir. The screen reports transitions through one handler: ShowFrame returns the
 * chosen frame and layer mode, while PremiumGuidance shows a dialog whose paths lead either to a
 * rewarded-ad flag returned as a result or to SettingsActivity.
 */
package net.lanretra.animemaker.activity.outline

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.canvas.CanvasActivity
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.activity.getRealm
import net.lanretra.animemaker.activity.outline.OutlineV3ViewModel.Transition
import net.lanretra.animemaker.activity.settings.SettingsActivity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.PremiumGuidance

class OutlineV3Activity : ComponentActivity() {

    companion object {
        const val EXTRA_LAYER_MODE = "extra_layer_mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a file id or frame id the activity returns before setting any content, and no
        // result is set.
        val fileId = intent.getStringExtra(Const.EXTRA_SELECTED_FILE_ID) ?: return
        val frameId = intent.getStringExtra(CanvasActivity.EXTRA_CURRENT_FRAME_ID) ?: return
        // Missing size extras default to 0, giving Size(0, 0).
        val screenWidth = intent.getIntExtra("screen_width", 0)
        val screenHeight = intent.getIntExtra("screen_height", 0)
        // Maps the raw int extra back to a LayerMode, defaulting to Canvas when absent; first
        // throws NoSuchElementException if no entry has that raw value.
        val layerMode = LayerMode.entries.first { it.rawValue == intent.getIntExtra(
            EXTRA_LAYER_MODE, LayerMode.Canvas.rawValue) }

        setContent {
            OutlineV3Screen(
                realm = getRealm(this),
                billingManager = billingManager(this),
                renderer = CachingRenderer(cacheDir),
                fileId = fileId,
                selectedFrameId = frameId,
                transitionHandler = { l ->
                    when(l) {
                        is Transition.ShowFrame -> {
                            showFrame(l.frameId, l.layerMode)
                        }
                        is Transition.PremiumGuidance -> {
                            showPremiumGuidance(l.type)
                        }
                    }
                },
                layerMode = layerMode,
                screenSize = Size(screenWidth, screenHeight),
            )
        }
    }

    private fun showFrame(frameId: String, layerMode: LayerMode) {
        val intent = Intent()
        intent.putExtra(Const.EXTRA_OUTLINE_SELECTED_FRAME_ID, frameId)
        intent.putExtra(EXTRA_LAYER_MODE, layerMode.rawValue)
        // The caller gets the frame id and layer mode in this result.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun showPremiumGuidance(type: Transition.PremiumGuidanceType) {
        val message = when(type) {
            Transition.PremiumGuidanceType.MoreFrame -> getString(R.string.more_frames_premium_guidance_message)
            Transition.PremiumGuidanceType.UseLayer -> getString(R.string.background_layer_premium_guidance_message)
        }
        PremiumGuidance.showPremiumGuidance(
            this,
            message,
            { showWatchAdConfirmation() },
            { startSettingActivity() },
        )
    }

    private fun startSettingActivity() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun showWatchAdConfirmation() {
        AlertDialog.Builder(this)
            .setMessage(R.string.rewarded_ad_note)
            .setPositiveButton(android.R.string.ok) { _, _ -> showRewardedAd() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    private fun showRewardedAd() {
        val intent = Intent()
        // This is also RESULT_OK but carries only the rewarded-ad flag and no frame id, so the two
        // kinds of OK result differ only by their extras.
        intent.putExtra("extra_show_rewarded_ad", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
