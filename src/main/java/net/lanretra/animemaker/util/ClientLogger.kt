/*
 * Reports single key/value pairs or whole Bundles to Firebase Analytics as one fixed event and
 * mirrors each to logcat. The string overloads wrap their pair in a Bundle and pass it to the
 * Bundle overloads.
 */
package net.lanretra.animemaker.util

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

class ClientLogger(val analytics: FirebaseAnalytics) {
    private val eventName = "client_log"

    fun log(key: String, value: String) {
        this.log(bundle(key, value))
    }
    fun log(bundle: Bundle) {
        this.analytics.logEvent(eventName, bundle)
        // The event name is also the logcat tag, and info differs from this only by writing at
        // info rather than error priority.
        Log.e(eventName, bundle.toString())
    }
    fun info(key: String, value: String) {
        this.info(bundle(key, value))
    }
    fun info(bundle: Bundle) {
        this.analytics.logEvent(eventName, bundle)
        Log.i(eventName, bundle.toString())
    }
    private fun bundle(key: String, value: String) : Bundle {
        val bundle = Bundle()
        bundle.putString(key, value)
        return bundle
    }
}
