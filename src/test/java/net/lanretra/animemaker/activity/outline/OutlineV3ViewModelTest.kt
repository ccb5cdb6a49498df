/*
 * Runs `OutlineV3ViewModel` against animes built in the store. It checks the frame list's labels,
 * timestamps, selection and aspect ratio, then the add, copy, move, remove and select events. It
 * also covers the premium guidance shown to a free user and the background tab of an anime on a
 * premium trial. Frame order is read straight from the store through `ids`, and the transitions
 * the view model sends are gathered in a list. Events are applied asynchronously, so the test
 * waits on the state or the store before each check, except after `Select`.
 */
package net.lanretra.animemaker.activity.outline

import android.graphics.Color
import io.realm.kotlin.Realm
import java.nio.file.Files
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.activity.outline.OutlineV3ViewModel.Event
import net.lanretra.animemaker.activity.outline.OutlineV3ViewModel.Transition
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import org.burnoutcrew.reorderable.ItemPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutlineV3ViewModelTest {

    private lateinit var realm: Realm
    private lateinit var billingManager: BillingManager
    /**
     * Gathers every transition the view model reports through its callback, in the order sent.
     */
    private val transitions = mutableListOf<Transition>()

    @Before
    fun setUp() {
        realm = RealmTestSupport.openRealm()
        billingManager = BillingManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    /** An anime of the given number of frames, the first with a stroke, at 5 frames a second. */
    private fun anime(frames: Int): String = runBlocking {
        realm.write {
            val file = copyToRealm(Storage.createNewAnime(false))
            file.width = 90
            file.height = 120
            file.frames[0].saveAnimeLine(this, Line(Color.BLACK, 4, AnimeLine.PenMode.Pen).apply { moveTo(1f, 1f) })
            // Each new frame is inserted at the index of the current last frame, and the stroked
            // frame stays first, as the copy check below relies on.
            repeat(frames - 1) { file.insert(AnimeFrame(), file.frames.size - 1, billingManager) }
            file.id
        }
    }

    /**
     * Reads the frame ids in stored order straight from the store, not from the view model.
     */
    private fun ids(fileId: String) = Storage.findAnimeFile(realm, fileId).frames.map { it.id }

    /**
     * Each view model gets its own temporary cache, reports transitions into `transitions`, starts
     * on the canvas layer and begins loading at once.
     */
    private fun viewModel(fileId: String, selected: String) = OutlineV3ViewModel(
        realm, billingManager, CachingRenderer(Files.createTempDirectory("cache").toFile()),
        fileId, selected, { transitions.add(it) }, LayerMode.Canvas
    ).also { it.loadFrames() }

    /**
     * Waits for exactly `count` frames, since events change the list asynchronously.
     */
    private fun OutlineV3ViewModel.awaitFrames(count: Int) =
        AppRunner.await { state.value.frames.takeIf { it.size == count } }

    @Test
    fun listsFramesWithTimestampsAndAddsCopiesMovesAndRemovesThem() {
        val fileId = anime(3)
        val (first, second, third) = ids(fileId)
        // In a zone half an hour off UTC, the timestamps are still offsets from the start.
        val zone = TimeZone.getDefault()
        // Kolkata is UTC+5:30. If the timestamps were formatted as wall-clock times, they would
        // show that offset instead of starting at zero.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // The old zone is restored in `finally`, even if the wait fails, so other tests are not
        // affected.
        val viewModel = try { viewModel(fileId, second).also { it.awaitFrames(3) } } finally { TimeZone.setDefault(zone) }

        val frames = viewModel.state.value.frames
        assertEquals(listOf("1 / 3", "2 / 3", "3 / 3"), frames.map { it.indexLabel })
        // At 5 frames a second each frame lasts 200 ms, so frames 1 to 3 start at 0, 200 and 400
        // ms.
        assertEquals(listOf("00:00.000", "00:00.200", "00:00.400"), frames.map { it.timestamp })
        assertEquals(listOf(false, true, false), frames.map { it.isSelected })
        // The ratio is width over height: 90 / 120 = 0.75.
        assertEquals(0.75f, viewModel.state.value.frameRatio)

        viewModel.onReceiveEvent(Event.Copy(first))
        viewModel.awaitFrames(4)
        // The copy lands right after the frame it was copied from, and it keeps that frame's
        // single stroke.
        val copy = ids(fileId)[1]
        assertEquals(1, Storage.findAnimeFile(realm, fileId).frames[1].lines.size)

        viewModel.onReceiveEvent(Event.Add(third))
        viewModel.awaitFrames(5)
        // The new frame sits at index 4, right after `third`, and the frames before it keep their
        // order.
        assertEquals(listOf(first, copy, second, third), ids(fileId).filterIndexed { i, _ -> i != 4 })

        viewModel.onReceiveEvent(Event.MoveFrame(ItemPosition(0, first), ItemPosition(2, first)))
        // Moving `first` from position 0 to 2 gives copy, second, first. The store is polled
        // because the move is written asynchronously.
        AppRunner.await { ids(fileId).takeIf { it.take(3) == listOf(copy, second, first) } }

        viewModel.onReceiveEvent(Event.Remove(second))
        viewModel.awaitFrames(4)
        assertEquals(false, second in ids(fileId))

        viewModel.onReceiveEvent(Event.Select(copy))
        // `Select` is checked without waiting, so the `ShowFrame` transition for the current layer
        // is sent during `onReceiveEvent`.
        assertEquals(Transition.ShowFrame(copy, LayerMode.Canvas), transitions.last())
    }

    @Test
    fun freeUserGetsTheGuidanceForTheBackgroundAndPastTheFrameLimit() {
        // Starts exactly at the free frame limit, so any added frame goes past it.
        val fileId = anime(BillingManager.FREE_FRAME_LIMIT)
        val viewModel = viewModel(fileId, ids(fileId)[0])
        viewModel.awaitFrames(BillingManager.FREE_FRAME_LIMIT)

        viewModel.onReceiveEvent(Event.Add(ids(fileId)[0]))
        viewModel.onReceiveEvent(Event.SelectTab(LayerMode.Background))
        AppRunner.await { transitions.takeIf { it.size == 2 } }

        // Both requests are refused with guidance. The two transitions are compared as a set, so
        // their order does not matter.
        assertEquals(
            setOf(
                Transition.PremiumGuidance(Transition.PremiumGuidanceType.MoreFrame),
                Transition.PremiumGuidance(Transition.PremiumGuidanceType.UseLayer)
            ),
            transitions.toSet()
        )
        // No frame was added and the tab stayed on the canvas layer.
        assertEquals(BillingManager.FREE_FRAME_LIMIT, ids(fileId).size)
        assertEquals(LayerMode.Canvas, viewModel.state.value.selectedLayer)
    }

    @Test
    fun aTrialAnimesBackgroundTabListsItsBackgroundFrame() {
        val fileId = anime(2)
        runBlocking {
            realm.write {
                val file = Storage.findAnimeFile(this, fileId)
                // Creating the required frames gives the anime a background frame, and the trial
                // lets the background tab open for a user who has not paid.
                file.createRequireFramesIfNeed(this)
                file.startPremiumTrial()
            }
        }
        val viewModel = viewModel(fileId, ids(fileId)[0])
        viewModel.awaitFrames(2)

        viewModel.onReceiveEvent(Event.SelectTab(LayerMode.Background))
        // The background tab lists a single frame: the anime's background frame.
        val frames = viewModel.awaitFrames(1)
        assertEquals(LayerMode.Background, viewModel.state.value.selectedLayer)
        assertEquals(Storage.findAnimeFile(realm, fileId).backgroundFrame!!.id, frames[0].frameId)
    }
}
