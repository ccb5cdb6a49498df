// Stand-in for Firebase Remote Config, which is not served: only the members the app calls.
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase

/**
 * Remote config with nothing fetched: every value is its default.
 */
class FirebaseRemoteConfig private constructor() {

    /**
     * Always false, for any key; the library returns a fetched or in-app default first, and false
     * only if neither exists.
     */
    fun getBoolean(key: String): Boolean = false

    companion object {
        internal val instance = FirebaseRemoteConfig()
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance
