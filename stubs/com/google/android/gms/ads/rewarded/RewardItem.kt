// Stand-in for Google Mobile Ads (AdMob), whose API is not served: only the members the app calls.
package com.google.android.gms.ads.rewarded

class RewardItem(val amount: Int, val type: String)
