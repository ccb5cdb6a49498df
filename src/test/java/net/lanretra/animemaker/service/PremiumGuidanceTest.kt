/*
 * Checks the premium dialog that PremiumGuidance.showPremiumGuidance opens on a bare activity when
 * no rewarded ad is loaded. The message must be shown and the watch-ad button disabled. Pressing
 * register must run the last callback and close the dialog.
 */
package net.lanretra.animemaker.service

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import net.lanretra.animemaker.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PremiumGuidanceTest {

    @Test
    fun withNoAdLoadedOnlyRegisteringIsOffered() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No ad has been delivered yet.
        AdManager.rewardedAd = null
        var registered = false

        // The trailing lambda is the register callback. The empty lambda before it is not run by
        // anything this test does.
        PremiumGuidance.showPremiumGuidance(activity, "More frames", {}) { registered = true }

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("More frames", dialog.findViewById<TextView>(R.id.Message).text.toString())
        val watchAd = dialog.findViewById<Button>(R.id.WatchAdButton)
        assertFalse(watchAd.isEnabled)
        dialog.findViewById<Button>(R.id.RegisterPremiumButton).performClick()
        assertTrue(registered)
        assertFalse(dialog.isShowing)
    }
}
