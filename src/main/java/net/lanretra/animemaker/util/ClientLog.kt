package net.lanretra.animemaker.util

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Client log entries from views, which hold only a context: each goes through ClientLogger.
 */
object ClientLog {
    /**
     * Makes a new ClientLogger for each entry; FirebaseAnalytics.getInstance returns the one
     * instance the process holds.
     */
    fun log(context: Context, bundle: Bundle) = ClientLogger(FirebaseAnalytics.getInstance(context)).log(bundle)

    fun log(context: Context, key: String, value: String) = ClientLogger(FirebaseAnalytics.getInstance(context)).log(key, value)
}
