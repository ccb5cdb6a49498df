/*
 * Tests CanvasViewModel without an activity. A SurfaceCanvasV2View is created, given the view
 * model's state flows, and shares its eventHandler with the view model. Strokes are real
 * MotionEvents sent to the view, which turns them into events the view model saves to the store.
 * Results are read back from the stored frames and from what the view model last sent to draw.
 * Each test starts from a new store holding one new anime whose 100 x 100 surface has already been
 * drawn once.
 */
package net.lanretra.animemaker.activity.canvas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import io.realm.kotlin.Realm
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.canvas.view.CanvasViewEvent
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasViewModelTest {

    private lateinit var realm: Realm
    private lateinit var fileId: String
    private lateinit var view: SurfaceCanvasV2View
    private lateinit var viewModel: CanvasViewModel

    @Before
    fun setUp() {
        realm = RealmTestSupport.openRealm()
        AppRunner.pauseFrames()
        fileId = runBlocking { realm.write { copyToRealm(Storage.createNewAnime(false)).id } }
        val app = RuntimeEnvironment.getApplication()
        // The canvas as CanvasScreen sets it up: the view's flows come from the view model, and
        // the view model hears the view's events.
        view = SurfaceCanvasV2View(app)
        // The view's eventHandler is handed over so that the view model receives every event the
        // view writes. A new cache folder is created for each test.
        viewModel = CanvasViewModel(fileId, view.eventHandler, realm, BillingManager(app), Files.createTempDirectory("cache").toFile())
        // The view is given the view model's own objects rather than copies, so a test that sets
        // viewModel.currentPenColor or drawMode changes the next stroke the view makes.
        view.penWidth = viewModel.currentPenWidth
        view.eraserWidth = viewModel.currentEraserWidth
        view.penColor = viewModel.currentPenColor
        view.drawMode = viewModel.drawMode
        view.minZoom = viewModel.minZoom
        view.canvasSize = viewModel.canvasSize
        // Called before the surface event below, as the screen would do.
        viewModel.onCreate()
        // The surface of a 100 x 100 canvas comes up.
        view.eventHandler.value = CanvasViewEvent.SurfaceCreated(100, 100)
        // Waits for the first redraw so every test starts with the blank canvas already sent.
        AppRunner.await { viewModel.redrawCommand.value }
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    /**
     * Takes x, y pairs: the first is ACTION_DOWN, the last is ACTION_UP, and any pairs between are
     * ACTION_MOVE. For example, (10, 50, 50, 50, 90, 50) is a down, one move and an up. Four
     * floats give just a down and an up, which is a tap.
     */
    private fun stroke(vararg xy: Float) {
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, i: Int) =
            view.onTouchEvent(MotionEvent.obtain(time, time, action, xy[i], xy[i + 1], 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (i in 2 until xy.size - 2 step 2) touch(MotionEvent.ACTION_MOVE, i)
        touch(MotionEvent.ACTION_UP, xy.size - 2)
    }

    /**
     * Returns the lines of the frame now shown, read fresh from the store on each call.
     */
    private fun lines() = Storage.findAnimeFile(realm, fileId).frames[viewModel.currentFrameIndex.value].lines

    private var lastRead: Pair<RedrawCommand, Bitmap>? = null

    /** The canvas as the view model last sent it to the view, each command read once as handed. */
    private fun canvas(): Bitmap {
        val command = viewModel.redrawCommand.value!!
        // copyPixelsFromBuffer advances the buffer's position, so the same command cannot be read
        // twice. Its bitmap is reused until a new command arrives.
        lastRead?.takeIf { it.first === command }?.let { return it.second }
        return Bitmap.createBitmap(command.width, command.height, Bitmap.Config.ARGB_8888)
            .apply { copyPixelsFromBuffer(command.buffer) }.also { lastRead = command to it }
    }

    @Test
    fun strokesAreSavedOnTheFrameShownAndUndoneAndRedone() {
        viewModel.currentPenColor.value = Color.BLUE
        viewModel.currentPenWidth.value = 8
        // A horizontal blue stroke through (20, 50) and (50, 50).
        stroke(10f, 50f, 50f, 50f, 90f, 50f)
        AppRunner.await { lines().takeIf { it.size == 1 } }
        assertEquals(Color.BLUE, lines()[0].color)
        assertEquals(8, lines()[0].width)

        viewModel.drawMode.value = AnimeLine.PenMode.Eraser
        // A vertical eraser stroke through (50, 50). It crosses the blue line there but not at
        // (20, 50).
        stroke(50f, 10f, 50f, 90f)
        AppRunner.await { lines().takeIf { it.size == 2 } }
        assertEquals(AnimeLine.PenMode.Eraser, lines()[1].penMode)

        viewModel.onUndoButtonTap()
        AppRunner.await { lines().takeIf { it.size == 1 } }
        // Redo is tapped only after the undo has enabled it.
        AppRunner.await { viewModel.redoButtonEnable.value.takeIf { it } }
        viewModel.onRedoButtonTap()
        AppRunner.await { lines().takeIf { it.size == 2 } }
        // After redo the eraser is back, so (50, 50) is cleared while (20, 50) stays blue.
        AppRunner.await { canvas().takeIf { it.getPixel(50, 50) == Color.TRANSPARENT } }
        assertEquals(Color.BLUE, canvas().getPixel(20, 50))
    }

    @Test
    fun bucketFillsTheClosedAreaAndMoveShiftsTheDrawing() {
        // A closed square from (20, 20) to (60, 60), then the bucket inside it.
        stroke(20f, 20f, 60f, 20f, 60f, 60f, 20f, 60f, 20f, 20f)
        viewModel.currentPenColor.value = Color.RED
        viewModel.drawMode.value = AnimeLine.PenMode.Bucket
        // A tap at (40, 40), inside the square.
        stroke(40f, 40f, 40f, 40f)
        AppRunner.await { lines().takeIf { it.size == 2 } }
        viewModel.drawMode.value = AnimeLine.PenMode.Move
        // A drag from (50, 50) to (60, 55) shifts the drawing by (10, 5).
        stroke(50f, 50f, 60f, 55f)
        AppRunner.await { lines().takeIf { it.size == 3 } }

        // Moved by (10, 5): the fill's inside and the square's corner are found shifted.
        val canvas = AppRunner.await { canvas().takeIf { it.getPixel(50, 45) == Color.RED } }
        // The square's top-left corner moves from (20, 20) to (30, 25), which is drawn black.
        assertEquals(Color.BLACK, canvas.getPixel(30, 25))
        // After the shift the square spans x 30 to 70, so (90, 45) lies outside it and stays
        // clear.
        assertEquals(Color.TRANSPARENT, canvas.getPixel(90, 45))
    }

    @Test
    fun theBackgroundLayerIsDrawnOnAndShownBeneathTheFrames() {
        val app = RuntimeEnvironment.getApplication()
        // Switches drawing to the background layer, as the outline's Background tab does on
        // return.
        viewModel.receiveOutlineActivityResult(Intent().putExtra("extra_layer_mode", LayerMode.Background.rawValue), app)
        stroke(10f, 50f, 50f, 50f, 90f, 50f)
        AppRunner.await { Storage.findAnimeFile(realm, fileId).backgroundFrame!!.lines.takeIf { it.size == 1 } }

        val frame = Storage.findAnimeFile(realm, fileId).frames[0].id
        // Returns to the canvas layer on the first frame.
        viewModel.receiveOutlineActivityResult(
            Intent().putExtra("extra_layer_mode", LayerMode.Canvas.rawValue).putExtra("EXTRA_OUTLINE_SELECTED_FRAME_ID", frame), app
        )
        viewModel.onNextButtonTap()
        val background = AppRunner.await { viewModel.redrawBackgroundCanvas.value }
        // The background keeps the default-colour stroke across (50, 50), while the frame itself
        // stays empty.
        assertEquals(Color.BLACK, background.getPixel(50, 50))
        assertEquals(0, lines().size)

        // A line undone on the frame is not redone onto the background, and the background
        // emptied by undo no longer shows beneath the frames.
        stroke(10f, 20f, 90f, 20f)
        AppRunner.await { lines().takeIf { it.size == 1 } }
        viewModel.onUndoButtonTap()
        AppRunner.await { viewModel.redoButtonEnable.value.takeIf { it } }
        viewModel.receiveOutlineActivityResult(Intent().putExtra("extra_layer_mode", LayerMode.Background.rawValue), app)
        viewModel.onRedoButtonTap()
        viewModel.onUndoButtonTap()
        // The redo was tapped on the background, so the following undo can only remove the
        // background's own line.
        AppRunner.await { Storage.findAnimeFile(realm, fileId).backgroundFrame!!.lines.takeIf { it.isEmpty() } }
        viewModel.receiveOutlineActivityResult(
            Intent().putExtra("extra_layer_mode", LayerMode.Canvas.rawValue).putExtra("EXTRA_OUTLINE_SELECTED_FRAME_ID", frame), app
        )
        viewModel.onNextButtonTap()
        // An emptied background sends no background image.
        assertNull(viewModel.redrawBackgroundCanvas.value)
        assertEquals(0, lines().size)
    }

    @Test
    fun aColourFromThePaletteDrawsTheNextStrokeAndLeadsTheHistory() {
        viewModel.onColorChanged(Color.GREEN)
        stroke(10f, 10f, 20f, 20f)
        AppRunner.await { lines().takeIf { it.size == 1 } }
        assertEquals(Color.GREEN, lines()[0].color)
        // The palette colour also becomes the newest entry in the colour history.
        assertEquals(Color.GREEN, Storage.loadColorHistories(realm, 1).single())
    }

    @Test
    fun playbackAdvancesFramesAndHidesTheWatermarkUntilStopped() {
        stroke(10f, 10f, 20f, 20f)
        AppRunner.await { lines().takeIf { it.size == 1 } }
        // There are now two frames, and the second is shown. The watermark is drawn while stopped.
        viewModel.onAddButtonTap()
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 1 } }
        AppRunner.await { viewModel.redrawWatermarkCanvas.value }

        viewModel.onPlayButtonTap()
        // Playback wraps from the last frame to the first and moves on again.
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 0 } }
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 1 } }
        // No watermark is drawn while playing.
        assertEquals(null, viewModel.redrawWatermarkCanvas.value)

        viewModel.onPlayButtonTap()
        val stoppedAt = viewModel.currentFrameIndex.value
        // Three frame intervals pass with no change, so the stop really halted the timer.
        Thread.sleep(3 * Storage.findAnimeFile(realm, fileId).intervalMillSec)
        AppRunner.await { Unit }
        assertEquals(stoppedAt, viewModel.currentFrameIndex.value)

        // Started, stopped and started again within one beat, it plays one frame a beat.
        viewModel.updateFPS(2)
        AppRunner.await { Storage.findAnimeFile(realm, fileId).speed.takeIf { it == 2 } }
        val beat = Storage.findAnimeFile(realm, fileId).intervalMillSec
        var shown = 0
        // Each value set on the background canvas is counted as one frame shown.
        viewModel.redrawBackgroundCanvas.observeForever { shown++ }
        viewModel.onPlayButtonTap()
        AppRunner.await { Unit }
        viewModel.onPlayButtonTap()
        AppRunner.await { Unit }
        // The count starts over after the quick start and stop, so only the last run is counted.
        shown = 0
        val start = System.currentTimeMillis()
        viewModel.onPlayButtonTap()
        AppRunner.await { (System.currentTimeMillis() - start >= 4 * beat).takeIf { it } }
        // Four beats at one frame a beat gives about 4. The range 2 to 5 leaves room for timing,
        // but would catch a second timer playing at double rate.
        assertTrue("$shown frames shown in four beats", shown in 2..5)
        viewModel.onPlayButtonTap()
    }

    @Test
    fun shareOpensTheUploadAndPastTheFrameLimitAFreeUserGetsTheGuidance() {
        viewModel.onUploadButtonDidTap()
        // Tapping upload asks the screen to open the upload for this anime's id.
        assertEquals(fileId, viewModel.showUploadActivity.value)

        val billingManager = BillingManager(RuntimeEnvironment.getApplication())
        runBlocking {
            realm.write {
                val file = Storage.findAnimeFile(this, fileId)
                // Brings the anime to exactly BillingManager.FREE_FRAME_LIMIT frames, counting the
                // one it starts with.
                repeat(BillingManager.FREE_FRAME_LIMIT - 1) { file.insert(AnimeFrame(), 0, billingManager) }
            }
        }
        // Adding past the limit shows the guidance and adds no frame.
        viewModel.onAddButtonTap()
        assertEquals(Unit, viewModel.showPremiumGuidance.value)
        assertEquals(BillingManager.FREE_FRAME_LIMIT, Storage.findAnimeFile(realm, fileId).frames.size)
    }

    @Test
    fun addFrameShowsABlankFrameNextToTheCurrentAndSpeedIsSaved() {
        stroke(10f, 10f, 20f, 20f)
        AppRunner.await { lines().takeIf { it.size == 1 } }

        viewModel.onAddButtonTap()
        // The new blank frame comes right after the current one and is shown.
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 1 } }
        assertEquals(2, Storage.findAnimeFile(realm, fileId).frames.size)
        assertEquals(0, lines().size)
        viewModel.onPrevButtonTap()
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 0 } }

        viewModel.updateFPS(8)
        AppRunner.await { Storage.findAnimeFile(realm, fileId).speed.takeIf { it == 8 } }
    }
}
