// Stand-in for Google Mobile Ads (AdMob), whose API is not served: only the members the app calls.
package com.google.android.gms.ads

/**
 * A request for an ad; the stand-in's requests carry nothing.
 */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
