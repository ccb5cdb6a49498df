// Stand-in for Google Mobile Ads (AdMob), whose API is not served: only the members the app calls.
package com.google.android.gms.ads

import android.content.Context

/**
 * A banner's size in dp.
 */
class AdSize(val width: Int, val height: Int) {

    /**
     * SMART_BANNER's width of -1 gives a negative width here; the library returns the full screen
     * width instead.
     */
    fun getHeightInPixels(context: Context): Int =
        (height * context.resources.displayMetrics.density).toInt()

    fun getWidthInPixels(context: Context): Int =
        (width * context.resources.displayMetrics.density).toInt()

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        /**
         * Full width; 50 dp high, as on a phone.
         */
        @JvmField
        val SMART_BANNER = AdSize(-1, 50)

        /**
         * The adaptive banner for the given width: about a sixth of it, between 50 and 90 dp.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width / 6).coerceIn(50, 90))
    }
}
