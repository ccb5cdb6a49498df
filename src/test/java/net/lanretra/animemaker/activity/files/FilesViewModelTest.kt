/*
 * Builds animes straight in the store and runs `FilesViewModel` against it. After loading, the
 * list must hold only animes that have strokes, newest first, and the anime with no strokes must
 * be gone from the store. The test then renders a thumbnail and checks its pixels, and sends a
 * remove event that must delete the anime from the store. All results are read from `state`, which
 * fills in asynchronously, hence the waits.
 */
package net.lanretra.animemaker.activity.files

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import io.realm.kotlin.Realm
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesViewModelTest {

    private lateinit var realm: Realm

    @Before
    fun setUp() {
        realm = RealmTestSupport.openRealm()
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    /** A 100 x 100 anime, with a red horizontal stroke at y = 50 unless empty. */
    private fun anime(withStroke: Boolean): String = runBlocking {
        realm.write {
            // The new anime is copied into the store and its first frame is used, so
            // `createNewAnime` must give at least one frame.
            val file = copyToRealm(Storage.createNewAnime(false))
            file.width = 100
            file.height = 100
            if (withStroke) {
                val line = Line(Color.RED, 10, AnimeLine.PenMode.Pen).apply { moveTo(10f, 50f); lineTo(90f, 50f) }
                file.frames[0].saveAnimeLine(this, line)
            }
            // The id is the write block's value and so becomes the result of `runBlocking`.
            file.id
        }
    }

    @Test
    fun listsDrawnAnimesNewestFirstWithThumbnailsAndDeletesAfterConfirming() {
        val older = anime(withStroke = true)
        val empty = anime(withStroke = false)
        val newer = anime(withStroke = true)
        // A fresh temporary folder means the thumbnail comes from a new render, not from an
        // earlier cache.
        val viewModel = FilesViewModel(realm, CachingRenderer(Files.createTempDirectory("cache").toFile()))

        viewModel.loadFiles()
        // `loadFiles` does not fill the state at once, so the test waits for a non-empty list.
        val animes = AppRunner.await { viewModel.state.value.animes.takeIf { it.isNotEmpty() } }

        // The anime created last comes first, and the anime without strokes is missing from the
        // list.
        assertEquals(listOf(newer, older), animes.map { it.id })
        assertEquals(1, animes[0].frameCount)
        // Loading also deleted the anime without strokes from the store, not just from the list.
        assertEquals(0, realm.query(AnimeFile::class, "id == $0", empty).count().find())
        val thumbnail = runBlocking { viewModel.getThumbnail(animes[0]) }!!.asAndroidBitmap()
        // The stroke runs from (10, 50) to (90, 50) with width 10, so the thumbnail pixel at (50,
        // 50) is red, while (50, 10), 40 pixels above it, is not.
        assertEquals(Color.RED, thumbnail.getPixel(50, 50))
        assertNotEquals(Color.RED, thumbnail.getPixel(50, 10))

        viewModel.onReceiveEvent(FilesViewModel.Event.Remove(animes[0]))
        // Removal is asynchronous too, so the test waits until one anime is left before checking
        // the store.
        AppRunner.await { viewModel.state.value.animes.takeIf { it.size == 1 } }
        assertEquals(listOf(older), realm.query(AnimeFile::class).find().map { it.id })
    }
}
