/*
 * Decides whether the second renderer is on by reading the Firebase Remote Config flag on every
 * access; since isDebug returns false, the flag alone decides.
 */
package net.lanretra.animemaker.service

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.coroutines.flow.MutableStateFlow

data object RemoteConfigResolver {
    var debugForceEnable = MutableStateFlow(false)

    private const val RENDERER_V2 = "android_renderer_v2"

    val isRendererV2Enabled: Boolean
        get() = isDebug() || Firebase.remoteConfig.getBoolean(RENDERER_V2)

    private fun isDebug(): Boolean {
        return false
    }
}
