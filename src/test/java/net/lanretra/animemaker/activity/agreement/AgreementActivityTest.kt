/*
 * Opens AgreementActivity on its own and checks three things: it loads the English terms page, the
 * agreement flag is unset until the agree button is tapped, and the tap both stores the flag and
 * finishes the screen.
 */
package net.lanretra.animemaker.activity.agreement

import android.webkit.WebView
import android.widget.Button
import net.lanretra.animemaker.R
import net.lanretra.animemaker.service.AgreementService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {

    @Test
    fun loadsTermsPageAndAgreeStoresAgreementAndFinishes() {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://anime-maker.example/term_en.html", shadowOf(webView).lastLoadedUrl)
        assertFalse(AgreementService.hasAgreedWithToS(activity))

        // performClick runs the button's listener synchronously, so the checks below need no
        // waiting.
        activity.findViewById<Button>(R.id.agree_button).performClick()

        assertTrue(AgreementService.hasAgreedWithToS(activity))
        assertTrue(activity.isFinishing)
    }
}
