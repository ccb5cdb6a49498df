/*
 * Drives CanvasV2Activity end to end. Each test gets a new store holding one new anime and opens
 * the canvas on it through AppRunner. Compose controls are tapped by their labels, while the
 * drawing view is driven by writing events into its eventHandler, as its engine would. Results of
 * other screens are handed back with receiveResult, because Robolectric records started activities
 * but does not open them. Teardown closes the activities, then the store, then clears the static
 * rewarded ad.
 */
package net.lanretra.animemaker.activity.canvas

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.widget.Button
import androidx.compose.ui.semantics.SemanticsProperties
import io.realm.kotlin.Realm
import java.nio.Buffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.R
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.UploadActivity
import net.lanretra.animemaker.activity.canvas.view.CanvasViewEvent
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasView
import net.lanretra.animemaker.activity.outline.OutlineV3Activity
import net.lanretra.animemaker.activity.outline.OutlineV3ViewModel
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.AdManager
import net.lanretra.animemaker.service.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasV2ActivityTest {

    private lateinit var realm: Realm
    private lateinit var fileId: String
    private lateinit var activity: CanvasV2Activity

    @Before
    fun setUp() {
        realm = RealmTestSupport.openRealm()
        // Paused before the activity opens, so its first frames already come only as
        // AppRunner.await advances the clock.
        AppRunner.pauseFrames()
        // The id is read inside the write transaction and returned as the write's result.
        fileId = runBlocking { realm.write { copyToRealm(Storage.createNewAnime(false)).id } }
        val intent = Intent(RuntimeEnvironment.getApplication(), CanvasV2Activity::class.java)
            .putExtra("extra_selected_file_id", fileId)
        activity = AppRunner.open(CanvasV2Activity::class.java, intent)
    }

    @After
    fun tearDown() {
        AppRunner.closeActivities()
        RealmTestSupport.close()
        // AdManager.rewardedAd is process-wide, and the ad test replaces it. Clearing it keeps one
        // test's ad from showing up in the next.
        AdManager.rewardedAd = null
    }

    /** The canvas view's surface comes up, as the default engine reports it. */
    private fun surfaceCreated(): SurfaceCanvasView {
        // singleOrNull stays null both before the view is composed and if more than one exists, so
        // await only returns a single canvas view.
        val view = AppRunner.await { AppRunner.views<SurfaceCanvasView>(activity.window.decorView).singleOrNull() }
        // Reports a 100 x 100 surface, which gives the tests a known canvas size.
        view.eventHandler.value = CanvasViewEvent.SurfaceCreated(100, 100)
        return view
    }

    /**
     * The pick filter skips a dialog that is still showing from an earlier step, such as the
     * guidance while its follow-up opens.
     */
    private fun latestDialog(pick: (AlertDialog) -> Boolean): AlertDialog =
        AppRunner.await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && pick(it) } }

    /**
     * Drains the recorded starts until one names a component. Starts without a component are
     * consumed and skipped, so a later call sees only starts made after this one.
     */
    private fun startedActivity(): Intent =
        AppRunner.await { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null } }

    @Test
    fun shareOpensTheUploadAndAnUploadedAnimeFinishesTheCanvasWithItsUrl() {
        AppRunner.click("Upload")
        val upload = startedActivity()
        assertEquals(UploadActivity::class.java.name, upload.component?.className)
        assertEquals(fileId, upload.getStringExtra("extra_selected_file_id"))

        // Hands back the result UploadActivityTest shows UploadActivity producing: RESULT_OK with
        // the URL.
        shadowOf(activity).receiveResult(upload, Activity.RESULT_OK, Intent().putExtra("extra_uploaded_anime_url", "https://anime.example/anime/9"))
        AppRunner.await { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://anime.example/anime/9", shadowOf(activity).resultIntent.getStringExtra("extra_uploaded_anime_url"))
    }

    @Test
    fun footerButtonsAddAFrameStepBetweenFramesAndOpenTheOutlineOnTheFrameShown() {
        // The counter reads "current / total", so adding a frame moves from "1 / 1" to "2 / 2".
        AppRunner.shows("1 / 1")
        AppRunner.click("Add")
        AppRunner.shows("2 / 2")
        AppRunner.click("Previous frame")
        AppRunner.shows("1 / 2")
        AppRunner.click("Next frame")
        AppRunner.shows("2 / 2")

        AppRunner.click("Outline")
        val outline = startedActivity()
        assertEquals(OutlineV3Activity::class.java.name, outline.component?.className)
        assertEquals(fileId, outline.getStringExtra("extra_selected_file_id"))
        val frames = Storage.findAnimeFile(realm, fileId).frames
        // The outline is opened on the frame shown, here the added second frame (index 1).
        assertEquals(frames[1].id, outline.getStringExtra("extra_current_frame_id"))

        // While playing, the hidden buttons take no taps.
        AppRunner.click("Play")
        // shows() finds disabled nodes, but click() would skip them, so the Disabled flag is
        // checked directly.
        for (hidden in listOf("Next frame", "Add", "Outline")) {
            assertTrue(hidden, SemanticsProperties.Disabled in AppRunner.shows(hidden).config)
        }
        // Stops playback so the test ends with no animation running.
        AppRunner.click("Play")
    }

    @Test
    fun twoFingersThatTurnAndSpreadAboutTheirMiddleZoomTheCanvasAboutThatPoint() {
        val view = surfaceCreated()
        // Sends one two-pointer event with pointer ids 0 and 1 at the given x, y pairs. It returns
        // the event the view last wrote if that was a ZoomChanged, and null otherwise.
        fun fingers(action: Int, vararg xy: Float): CanvasViewEvent.ZoomChanged? {
            val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
            view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            return view.eventHandler.value as? CanvasViewEvent.ZoomChanged
        }
        // The canvas point under the fingers' middle (50, 50) before and after.
        fun CanvasViewEvent.ZoomChanged.pointUnderTheMiddle() = listOf(50 / scale - translateX, 50 / scale - translateY)

        // The fingers are 20 px apart horizontally, with their middle at (50, 50).
        fingers(MotionEvent.ACTION_POINTER_DOWN, 40f, 50f, 60f, 50f)
        val before = fingers(MotionEvent.ACTION_MOVE, 40f, 50f, 60f, 50f)!!
        // The fingers turn 90° to (50, 30) and (50, 70). They are now 40 px apart and their middle
        // is unchanged, so the distance doubles while the centre stays put.
        val after = fingers(MotionEvent.ACTION_MOVE, 50f, 30f, 50f, 70f)!!
        // Twice the distance gives twice the scale, to a tolerance of 0.001.
        assertEquals(2 * before.scale, after.scale, 0.001f)
        // Zooming about the middle keeps the same canvas point under it. Each coordinate must
        // match to 0.01.
        before.pointUnderTheMiddle().zip(after.pointUnderTheMiddle()).forEach { (was, now) -> assertEquals(was, now, 0.01f) }
    }

    @Test
    fun theDefaultEngineIsHandedTheFrameAsStoredAfterUndoRedoAndAdd() {
        // The default engine (renderer v2 off) takes whole frames from redrawCanvas, as its
        // collector hands them on.
        val viewModel = AppRunner.awaitViewModel<CanvasViewModel>(activity)
        // Buffers are collected in the order handed over. Zero-capacity buffers are left out, so
        // only whole frames count.
        val handed = mutableListOf<Buffer>()
        // Collects on the main dispatcher, so it runs while await idles the looper. It is
        // cancelled at the end of the test so it does not outlive it.
        val collecting = CoroutineScope(Dispatchers.Main).launch {
            viewModel.redrawCanvas.collect { if (it.capacity() > 0) handed += it }
        }
        var read = 0
        // Each call waits for the next buffer not yet read, so every undo, redo or add must
        // produce exactly one new frame. The bitmap is sized from the stored anime, 100 x 100
        // after the surface event.
        fun nextCanvas(): Bitmap {
            val buffer = AppRunner.await { handed.getOrNull(read) }
            read++
            val file = Storage.findAnimeFile(realm, fileId)
            return Bitmap.createBitmap(file.width, file.height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buffer) }
        }

        val view = surfaceCreated()
        // The first frame, handed over when the surface comes up, is blank.
        assertEquals(Color.TRANSPARENT, nextCanvas().getPixel(50, 50))
        // A stroke as the view reports it once the finger is lifted.
        val line = Line(Color.RED, 8, AnimeLine.PenMode.Pen).apply { moveTo(10f, 50f); lineTo(90f, 50f) }
        // TouchDown is idled through before LineAdded, so the view model sees the stroke start
        // before it is finished.
        view.eventHandler.value = CanvasViewEvent.TouchDown(line)
        AppRunner.await { Unit }
        view.eventHandler.value = CanvasViewEvent.LineAdded(line)

        // Undo removes the red stroke across (50, 50), redo brings it back, and Add shows a new
        // blank frame.
        AppRunner.click("undo")
        assertEquals(Color.TRANSPARENT, nextCanvas().getPixel(50, 50))
        AppRunner.click("redo")
        assertEquals(Color.RED, nextCanvas().getPixel(50, 50))
        AppRunner.click("Add")
        assertEquals(Color.TRANSPARENT, nextCanvas().getPixel(50, 50))
        collecting.cancel()
    }

    @Test
    fun pastTheFrameLimitAnAdWatchedFromTheOutlinesGuidanceStartsTheAnimesTrial() {
        surfaceCreated()
        // Waits until the anime has a background frame. The last part of the test checks it
        // against the Background tab.
        AppRunner.await { Storage.findAnimeFile(realm, fileId).backgroundFrame }
        val billingManager = BillingManager(RuntimeEnvironment.getApplication())
        runBlocking {
            realm.write {
                val file = Storage.findAnimeFile(this, fileId)
                // Together with the frame the anime starts with, this brings it to exactly
                // BillingManager.FREE_FRAME_LIMIT frames, so any further frame goes past the
                // limit.
                repeat(BillingManager.FREE_FRAME_LIMIT - 1) { file.insert(AnimeFrame(), 0, billingManager) }
            }
        }

        // The outline's Copy past the limit: the guidance offers the ad loaded at the app's start.
        AppRunner.click("Outline")
        val outlineIntent = startedActivity()
        // Opened from the recorded intent, because Robolectric does not open started activities
        // itself.
        val outline = AppRunner.open(OutlineV3Activity::class.java, outlineIntent)
        AppRunner.click("Copy")
        // The guidance is recognised as the dialog that has a WatchAdButton.
        val guidance = latestDialog { it.findViewById<Button>(R.id.WatchAdButton) != null }
        val watchAd = guidance.findViewById<Button>(R.id.WatchAdButton)
        assertTrue(watchAd.isEnabled)
        watchAd.performClick()
        // The dialog that follows the guidance is confirmed with its positive button, which makes
        // the outline finish.
        latestDialog { it !== guidance }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.await { outline.isFinishing.takeIf { it } }
        // The outline asks the canvas, through this extra, to show the rewarded ad.
        assertTrue(shadowOf(outline).resultIntent.getBooleanExtra("extra_show_rewarded_ad", false))
        // Closed before its result is delivered, as the system would have ended it.
        AppRunner.close(outline)

        // Back on the canvas the ad is shown; its reward starts the trial, and the next ad loads.
        val shownAd = AdManager.rewardedAd!!
        // Delivers the outline's own result code and intent to the canvas, as the system would on
        // return.
        shadowOf(activity).receiveResult(outlineIntent, shadowOf(outline).resultCode, shadowOf(outline).resultIntent)
        val message = latestDialog { shadowOf(it).message == activity.getString(R.string.start_premium_trial) }
        assertTrue(Storage.findAnimeFile(realm, fileId).isPremium)
        // A new ad is loaded once rewardedAd holds a different object from the one shown.
        AppRunner.await { AdManager.rewardedAd?.takeIf { it !== shownAd } }
        message.dismiss()

        // The trial anime's Background tab lists its background frame.
        AppRunner.click("Outline")
        val backgroundTab = AppRunner.open(OutlineV3Activity::class.java, startedActivity())
        AppRunner.click("Background")
        val state = AppRunner.awaitViewModel<OutlineV3ViewModel>(backgroundTab).state
        // Waits for a state that has switched to the Background layer and lists exactly one frame.
        val frame = AppRunner.await { state.value.takeIf { it.selectedLayer == LayerMode.Background }?.frames?.singleOrNull() }
        assertEquals(Storage.findAnimeFile(realm, fileId).backgroundFrame!!.id, frame.frameId)
    }
}
