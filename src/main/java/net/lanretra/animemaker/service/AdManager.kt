/*
 * Loads one rewarded ad into a shared slot that other screens read. loadRewardedAd asks the ads
 * SDK for an ad using the unit id kept in string resources, and only a successful load fills
 * rewardedAd.
 */
package net.lanretra.animemaker.service

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import net.lanretra.animemaker.R
import timber.log.Timber

object AdManager {
    var rewardedAd: RewardedAd? = null

    fun loadRewardedAd(context: Context) {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            context,
            context.getString(R.string.ad_reward_premium_trial),
            adRequest,
            object : RewardedAdLoadCallback() {
                // A failed load only logs, so rewardedAd keeps whatever it held before.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.e(error.message)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    Timber.d("onAdLoaded")
                }
            }
        )
    }
}
