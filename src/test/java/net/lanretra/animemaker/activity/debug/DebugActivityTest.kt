/*
 * Drives the debug screen through its Compose nodes. Removing the cache must delete files nested
 * inside the renderer's folder, and turning on the forced-premium switch must raise the debug flag
 * while `isPremium()` stays false.
 */
package net.lanretra.animemaker.activity.debug

import androidx.compose.ui.semantics.SemanticsProperties
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.activity.billingManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    @After
    fun tearDown() {
        AppRunner.closeActivities()
    }

    @Test
    fun removingTheCacheEmptiesTheRenderersFolderAndForcedPremiumIsNoPremium() {
        val activity = AppRunner.open(DebugActivity::class.java)
        // The file sits two folders deep, so the check shows that removal reaches nested files and
        // not just the top level.
        val cached = File(activity.cacheDir, "renderer/file/frame.png").apply { parentFile!!.mkdirs(); writeText("png") }

        AppRunner.click("Remove")
        AppRunner.await { Unit }
        assertFalse(cached.exists())

        // The switch is found by carrying a toggle state rather than by a label.
        AppRunner.click { SemanticsProperties.ToggleableState in it.config }
        AppRunner.await { Unit }
        assertTrue(billingManager(activity).isDebugPremium.value)
        assertFalse(billingManager(activity).isPremium())
    }
}
