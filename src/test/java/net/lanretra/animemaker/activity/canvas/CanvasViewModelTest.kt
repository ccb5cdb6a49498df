package net.lanretra.animemaker.activity.canvas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.google.android.gms.ads.rewarded.RewardedAd
import io.realm.kotlin.Realm
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.canvas.view.CanvasViewEvent
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.AdManager
import net.lanretra.animemaker.service.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        viewModel = CanvasViewModel(fileId, view.eventHandler, realm, BillingManager(app), Files.createTempDirectory("cache").toFile())
        view.penWidth = viewModel.currentPenWidth
        view.eraserWidth = viewModel.currentEraserWidth
        view.penColor = viewModel.currentPenColor
        view.drawMode = viewModel.drawMode
        view.minZoom = viewModel.minZoom
        view.canvasSize = viewModel.canvasSize
        viewModel.onCreate()
        // The surface of a 100 x 100 canvas comes up.
        view.eventHandler.value = CanvasViewEvent.SurfaceCreated(100, 100)
        AppRunner.await { viewModel.redrawCommand.value }
    }

    @After
    fun tearDown() {
        AdManager.rewardedAd = null
        RealmTestSupport.close()
    }

    private fun stroke(vararg xy: Float) {
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, i: Int) =
            view.onTouchEvent(MotionEvent.obtain(time, time, action, xy[i], xy[i + 1], 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (i in 2 until xy.size - 2 step 2) touch(MotionEvent.ACTION_MOVE, i)
        touch(MotionEvent.ACTION_UP, xy.size - 2)
    }

    private fun lines() = Storage.findAnimeFile(realm, fileId).frames[viewModel.currentFrameIndex.value].lines

    /** The canvas as the view model last sent it to the view. */
    private fun canvas(): Bitmap {
        val command = viewModel.redrawCommand.value!!
        command.buffer.rewind()
        return Bitmap.createBitmap(command.width, command.height, Bitmap.Config.ARGB_8888)
            .apply { copyPixelsFromBuffer(command.buffer) }
    }

    @Test
    fun strokesAreSavedOnTheFrameShownAndUndoneAndRedone() {
        viewModel.currentPenColor.value = Color.BLUE
        viewModel.currentPenWidth.value = 8
        stroke(10f, 50f, 50f, 50f, 90f, 50f)
        AppRunner.await { lines().takeIf { it.size == 1 } }
        assertEquals(Color.BLUE, lines()[0].color)
        assertEquals(8, lines()[0].width)

        viewModel.drawMode.value = AnimeLine.PenMode.Eraser
        stroke(50f, 10f, 50f, 90f)
        AppRunner.await { lines().takeIf { it.size == 2 } }
        assertEquals(AnimeLine.PenMode.Eraser, lines()[1].penMode)

        viewModel.onUndoButtonTap()
        AppRunner.await { lines().takeIf { it.size == 1 } }
        assertTrue(viewModel.redoButtonEnable.value)
        viewModel.onRedoButtonTap()
        AppRunner.await { lines().takeIf { it.size == 2 } }
        AppRunner.await { canvas().takeIf { it.getPixel(50, 50) == Color.TRANSPARENT } }
        assertEquals(Color.BLUE, canvas().getPixel(20, 50))
    }

    @Test
    fun aWatchedRewardedAdStartsThePremiumTrialOnTheAnime() {
        val app = RuntimeEnvironment.getApplication()
        AdManager.rewardedAd = RewardedAd("test")
        viewModel.onWatchRewardedAdButtonTap(app)
        val (ad, onReward) = viewModel.showRewardedAd.value!!
        ad.show(Robolectric.buildActivity(Activity::class.java).get(), onReward)

        AppRunner.await { Storage.findAnimeFile(realm, fileId).isPremium.takeIf { it } }
        assertEquals(Unit, viewModel.showPremiumTrialStartMessage.value)
    }

    @Test
    fun addFrameShowsABlankFrameNextToTheCurrentAndSpeedIsSaved() {
        stroke(10f, 10f, 20f, 20f)
        AppRunner.await { lines().takeIf { it.size == 1 } }

        viewModel.onAddButtonTap()
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 1 } }
        assertEquals(2, Storage.findAnimeFile(realm, fileId).frames.size)
        assertEquals(0, lines().size)
        viewModel.onPrevButtonTap()
        AppRunner.await { viewModel.currentFrameIndex.value.takeIf { it == 0 } }

        viewModel.updateFPS(8)
        AppRunner.await { Storage.findAnimeFile(realm, fileId).speed.takeIf { it == 8 } }
    }
}
