/*
 * Hosts the canvas editor screen. It reads the selected file id from the launching intent and
 * builds a banner ad view. It passes these, along with storage, billing and callback lambdas, to
 * the CanvasScreen composable. The composable reaches back into the activity only through those
 * lambdas, which start activities, return a result, show a rewarded ad or show a dialog. The ad
 * view is destroyed when the lifecycle reaches ON_DESTROY.
 */
package net.lanretra.animemaker.activity.canvas

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.getRealm
import net.lanretra.animemaker.api.Const
import timber.log.Timber

class CanvasV2Activity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.v("onCreate")

        // A missing file id throws during creation, so callers must put
        // Const.EXTRA_SELECTED_FILE_ID into the intent.
        val displayFileId = intent.getStringExtra(Const.EXTRA_SELECTED_FILE_ID)
            ?: throw IllegalArgumentException("")

        val adView = AdView(this).apply {
            setAdSize(this@CanvasV2Activity.getAdSize())
            adUnitId = resources.getString(R.string.ad_banner_main_unit_id)
        }
        // The banner's ad stops with this activity.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) adView.destroy()
        })

        setContent {
            // getAdSize is called again here, so the composable gets a size computed from the same
            // window state as the ad view's.
            CanvasScreen(
                lifecycleOwner = this,
                fileId = displayFileId,
                realm = getRealm(this),
                billingManager = billingManager(this),
                cacheDir = cacheDir,
                view = adView,
                adSize = getAdSize(),
                startActivity = { intent ->
                    startActivity(intent)
                },
                finish = { intent ->
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                },
                showRewardAd = { rewardedAd ->
                    rewardedAd.first.show(this, rewardedAd.second)
                },
                showMessage = {
                    AlertDialog.Builder(this)
                        .setMessage(it)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
                }
            )
        }
    }

    private fun getAdSize(): AdSize {
        // Window metrics are read only on API 30 (R) and above; older devices fall back to the
        // fixed BANNER size.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val adWidthPixels = metrics.bounds.width()
            val density = resources.displayMetrics.density
            // Converts pixels to dp for the adaptive size. For example, a 1080 px window at
            // density 2.75 gives 392.7, truncated to 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        } else{
            AdSize.BANNER
        }
    }
}
