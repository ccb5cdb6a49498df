// Stand-in for Google Mobile Ads (AdMob), whose API is not served: only the members the app calls.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
