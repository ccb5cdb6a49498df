/*
 * Exercises Storage and the Realm model on a test store. It covers saving and reading back a
 * frame's lines, inserting, copying, moving and removing frames, the free frame limit and the
 * trial, the colour history and the deletion of empty animes. Each test opens a Realm in setUp and
 * closes it in tearDown. Changes are made inside realm.write and read back afterwards with
 * Storage.findAnimeFile. newAnime stores a fresh anime and returns its id, and line builds a Line
 * from flat x,y pairs.
 */
package net.lanretra.animemaker.model

import android.graphics.Color
import io.realm.kotlin.Realm
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.service.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private lateinit var realm: Realm
    private lateinit var billingManager: BillingManager

    @Before
    fun setUp() {
        realm = RealmTestSupport.openRealm()
        billingManager = BillingManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    /**
     * runBlocking waits for the write to finish, so the returned id is already stored when a test
     * uses it.
     */
    private fun newAnime(): String = runBlocking {
        realm.write { copyToRealm(Storage.createNewAnime(false)).id }
    }

    /**
     * Width is always 7. The first pair becomes a moveTo and each later pair a lineTo, so
     * 1,2,3,4,5,6 gives a start point and two segments. Values must come in pairs, since each step
     * reads xy[i + 1].
     */
    private fun line(color: Int, mode: AnimeLine.PenMode, vararg xy: Float) = Line(color, 7, mode).apply {
        moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    }

    @Test
    fun newAnimeHasOneFrameAndItsLinesAreSavedAndReadBack() = runBlocking {
        val id = newAnime()
        val file = Storage.findAnimeFile(realm, id)
        assertEquals(1, file.frames.size)
        assertEquals(5, file.speed)

        realm.write {
            // findLatest gives the writable, live version of the file that was read outside the
            // write.
            val frame = findLatest(file)!!.frames[0]
            frame.saveAnimeLine(this, line(Color.RED, AnimeLine.PenMode.Pen, 1f, 2f, 3f, 4f, 5f, 6f))
            frame.saveAnimeLine(this, line(Color.TRANSPARENT, AnimeLine.PenMode.Eraser, 3f, 4f))
        }

        val lines = Line.createLines(Storage.findAnimeFile(realm, id).frames[0]).toList()
        assertEquals(listOf(AnimeLine.PenMode.Pen, AnimeLine.PenMode.Eraser), lines.map { it.penMode })
        assertEquals(Color.RED, lines[0].color)
        assertEquals(7, lines[0].width)
        // Points come back in drawing order, flattened here to x,y pairs so they can be compared
        // with the input.
        assertEquals(listOf(1f, 2f, 3f, 4f, 5f, 6f), lines[0].points.flatMap { listOf(it.x, it.y) })
    }

    @Test
    fun framesAreInsertedCopiedMovedAndRemovedInPlace() = runBlocking {
        val id = newAnime()
        val first = Storage.findAnimeFile(realm, id).frames[0].id
        realm.write {
            val file = Storage.findAnimeFile(this, id)
            file.frames[0].saveAnimeLine(this, line(Color.BLUE, AnimeLine.PenMode.Pen, 0f, 0f, 9f, 9f))
            file.insert(AnimeFrame(), 0, billingManager)   // [first, blank]
            file.copyFrame(billingManager, 0)              // [first, copy, blank]
        }
        var frames = Storage.findAnimeFile(realm, id).frames
        assertEquals(first, frames[0].id)
        assertEquals(1, frames[1].lines.size)
        assertEquals(0, frames[2].lines.size)
        val (copy, blank) = frames[1].id to frames[2].id
        // Next and previous wrap around. The last frame's next is the first, and the first frame's
        // previous is the last.
        assertEquals(copy, frames[0].getNextFrame(realm).id)
        assertEquals(blank, frames[0].getPrevFrame(realm).id)
        assertEquals(first, frames[2].getNextFrame(realm).id)

        // Moving position 0 to 2 turns [first, copy, blank] into [copy, blank, first].
        realm.write { Storage.findAnimeFile(this, id).switchFramePosition(0, 2) }
        assertEquals(listOf(copy, blank, first), Storage.findAnimeFile(realm, id).frames.map { it.id })

        realm.write {
            val file = Storage.findAnimeFile(this, id)
            file.frames.remove(file.frames[1])
        }
        frames = Storage.findAnimeFile(realm, id).frames
        assertEquals(listOf(copy, first), frames.map { it.id })
    }

    @Test
    fun freeUserIsRefusedFramesPastTheLimitUnlessTheAnimeIsInTrial() = runBlocking {
        val id = newAnime()
        realm.write {
            val file = Storage.findAnimeFile(this, id)
            // Makes FREE_FRAME_LIMIT + 2 inserts on a one-frame anime. The count stops at the
            // limit, so inserts past it are refused without an exception.
            repeat(BillingManager.FREE_FRAME_LIMIT + 2) { file.insert(AnimeFrame(), 0, billingManager) }
        }
        val file = Storage.findAnimeFile(realm, id)
        assertEquals(BillingManager.FREE_FRAME_LIMIT, file.frames.size)
        assertEquals(false, billingManager.canUseBackgroundLayer(file))

        // After startPremiumTrial, canAddFrame and canUseBackgroundLayer answer true even though
        // the anime is at the free limit.
        realm.write { Storage.findAnimeFile(this, id).startPremiumTrial() }
        val trial = Storage.findAnimeFile(realm, id)
        assertEquals(true, billingManager.canAddFrame(trial))
        assertEquals(true, billingManager.canUseBackgroundLayer(trial))
    }

    @Test
    fun colourHistoryKeepsTheNewestColoursFirst() = runBlocking {
        realm.write {
            Storage.addColorHistory(this, Color.RED)
            Storage.addColorHistory(this, Color.GREEN)
            Storage.addColorHistory(this, Color.BLUE)
            // Adding red again moves it to the front instead of storing a duplicate. Red, green,
            // blue, red reads back as red, blue, green, and a limit of 2 keeps only the first two.
            Storage.addColorHistory(this, Color.RED)
        }
        assertEquals(listOf(Color.RED, Color.BLUE, Color.GREEN), Storage.loadColorHistories(realm, 10))
        assertEquals(listOf(Color.RED, Color.BLUE), Storage.loadColorHistories(realm, 2))
    }

    @Test
    fun emptyAnimesAreDeletedAndDrawnOnesKept() = runBlocking {
        val empty = newAnime()
        val drawn = newAnime()
        realm.write {
            val file = Storage.findAnimeFile(this, drawn)
            file.frames[0].saveAnimeLine(this, line(Color.BLACK, AnimeLine.PenMode.Pen, 1f, 1f))
            // Runs in the same write after the line is saved, so the drawn anime is already
            // non-empty when the check runs.
            Storage.deleteEmptyAnimes(this)
        }
        assertEquals(listOf(drawn), realm.query(AnimeFile::class).find().map { it.id })
        assertNotNull(Storage.findAnimeFile(realm, drawn))
        // The empty anime's frames, found by their fileId, must be deleted along with it.
        assertEquals(0, realm.query(AnimeFrame::class, "fileId == $0", empty).count().find())
    }
}
