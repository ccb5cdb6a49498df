/*
 * Checks the anime settings screen against a 400 x 800 screen. An anime of 320 x 480 with one
 * rendered thumbnail must show its size and slider ranges. Changing the width and pressing Done
 * must save the new width, keep the height and drop the anime from the renderer's cache.
 */
package net.lanretra.animemaker.activity.outline.setting

import android.graphics.Color
import androidx.navigation.NavHostController
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutlineSettingViewModelTest {

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    @Test
    fun showsTheSizeWithinOneAndAHalfScreensAndDoneSavesANewSizeDroppingTheCachedFrames() {
        val realm = RealmTestSupport.openRealm()
        val renderer = CachingRenderer(Files.createTempDirectory("cache").toFile())
        val id = runBlocking {
            realm.write {
                val file = copyToRealm(Storage.createNewAnime(false))
                file.width = 320
                file.height = 480
                file.frames[0].saveAnimeLine(this, Line(Color.BLACK, 4, AnimeLine.PenMode.Pen).apply { moveTo(1f, 1f) })
                file.id
            }
        }
        val file = Storage.findAnimeFile(realm, id)
        // Renders a thumbnail first, so the anime is in the cache before the size changes.
        renderer.getThumbnailBitmapCache(file, file.frames[0], false)
        assertTrue(id in renderer.cachedAnimeIds())

        val viewModel = OutlineSettingViewModel(id, Size(400, 800), NavHostController(RuntimeEnvironment.getApplication()), realm, renderer)
        // The finish button turns on only once the anime has loaded, so its state then shows the
        // stored size.
        val state = AppRunner.await { viewModel.uiState.value.takeIf { it.finishButtonEnabled } }
        assertEquals(320f to 480f, state.width to state.height)
        // The upper bounds are one and a half screens: 1.5 × 400 = 600 wide and 1.5 × 800 = 1200
        // high, with 100 as the lower bound of both.
        assertEquals(100f..600f, state.widthRange)
        assertEquals(100f..1200f, state.heightRange)

        viewModel.onWidthChange(500.7f)
        viewModel.onDone()
        // 500.7 is saved as 500, cut off rather than rounded, which would give 501.
        AppRunner.await { Storage.findAnimeFile(realm, id).takeIf { it.width == 500 } }
        assertEquals(480, Storage.findAnimeFile(realm, id).height)
        assertTrue(id !in renderer.cachedAnimeIds())
    }
}
