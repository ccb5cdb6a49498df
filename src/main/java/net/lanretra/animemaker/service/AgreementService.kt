/*
 * Records whether the user agreed to the terms of service as one boolean in private shared
 * preferences. agreeWithToS writes true, and hasAgreedWithToS reads it back with false as the
 * default.
 */
package net.lanretra.animemaker.service

import android.content.Context
import timber.log.Timber

class AgreementService {
    companion object {
        private const val prefKey = "agree_with_tos"

        fun agreeWithToS(context: Context) {
            Timber.d("Agree with ToS")
            // The same string serves as both the preferences file name and the key.
            val sharedPref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putBoolean(prefKey, true)
                // commit writes synchronously, so an immediate hasAgreedWithToS sees true.
                commit()
            }
        }

        fun hasAgreedWithToS(context: Context) : Boolean {
            val sharedPref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
            val agreed = sharedPref.getBoolean(prefKey, false)
            Timber.d("ToS agreed? %s", agreed)
            return agreed
        }
    }
}
