// Stand-in for Google Mobile Ads (AdMob), whose API is not served: only the members the app calls.
// A plain stand-in that lets the app's trial code run: every load delivers an ad, and showing one
// watches it to the end.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

/**
 * A rewarded ad. A load delivers one on the main thread, after the call returns; shown, it grants
 * its reward to the listener, then reports its dismissal.
 */
class RewardedAd(val adUnitId: String) {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // Both callbacks run before show returns; in the library they come later, as the user
        // watches the ad.
        listener.onUserEarnedReward(RewardItem(1, "premium_trial"))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                callback.onAdLoaded(RewardedAd(adUnitId))
            }
        }
    }
}
