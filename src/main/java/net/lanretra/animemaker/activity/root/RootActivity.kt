/*
 * Starts the app's root Compose screen. onCreate first checks Google Play services, then enables
 * edge-to-edge drawing, then builds the content and passes RootScreen four values: a filtered deep
 * link, the realm, the billing manager and a renderer. A Play services failure is logged, and
 * shown as a dialog when the user can resolve it, but startup continues either way.
 */
package net.lanretra.animemaker.activity.root

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.getRealm
import net.lanretra.animemaker.renderer.CachingRenderer
import timber.log.Timber

class RootActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkGooglePlayService()

        enableEdgeToEdge()

        setContent {
            val deeplinkURL = getDeeplinkURL()
            val realm = getRealm()
            val billingManager = billingManager()
            // The renderer is given the app's cache directory.
            val renderer = CachingRenderer(cacheDir)
            RootScreen(deeplinkURL, realm, billingManager, renderer)
        }
    }

    private fun checkGooglePlayService() {
        val googleApi = GoogleApiAvailability.getInstance()
        val code = googleApi.isGooglePlayServicesAvailable(this)
        if (code != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(code)) {
                // getErrorDialog can return null, hence the safe call; nothing then appears.
                googleApi.getErrorDialog(this, code, 9000)?.show()
            }
            // The error is logged whether or not a dialog was shown.
            Timber.e("google-api: code=%s", code)
        }
    }

    // Only links to the app's own site are accepted, with the query string stripped
    private fun getDeeplinkURL(): String? {
        // A missing "url" extra gives null, so RootScreen gets no deep link.
        val url = intent.getStringExtra("url") ?: return null
        val uri = Uri.parse(url)
        return if (uri.scheme == "https" && uri.host == "anime.example") {
            url.split("?")[0]
        } else {
            null
        }
    }
}
