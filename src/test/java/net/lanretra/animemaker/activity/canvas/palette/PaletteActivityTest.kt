/*
 * Checks the palette screen's round trip: a colour-history entry is written to the store, then the
 * activity is opened with the pen's colour in its intent. The test taps the history grid and
 * checks that Done hands the tapped colour back as the result. A second instance, closed with
 * back, must report a cancelled result. The view model, the history grid and the result intent are
 * reached only through the activity that `open` builds.
 */
package net.lanretra.animemaker.activity.canvas.palette

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.R
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.model.Storage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PaletteActivityTest {

    @Before
    fun setUp() {
        // The history entry is written before any activity is built, so when the history grid
        // appears its first and only colour is RED.
        val realm = RealmTestSupport.openRealm()
        // The canvas records each chosen colour.
        runBlocking { realm.write { Storage.addColorHistory(this, Color.RED) } }
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    /**
     * `setup()` takes the activity through create, start and resume, so its views and view model
     * exist as soon as this returns.
     */
    private fun open(color: Int): ActivityController<PaletteActivity> = Robolectric.buildActivity(
        PaletteActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PaletteActivity::class.java)
            .putExtra(PaletteActivity.EXTRA_CURRENT_PEN_COLOR, color)
    ).setup()

    @Test
    fun historyColourIsChosenAndReturnedAndBackReturnsNothing() {
        val activity = open(Color.BLUE).get()
        // It opens on the pen's colour.
        assertEquals(Color.BLUE, ViewModelProvider(activity)[PaletteViewModel::class.java].currentPenColor.value)
        activity.findViewById<Button>(R.id.historyButton).performClick()
        // Lets the switch to the history grid finish before the grid is touched.
        AppRunner.await { Unit }
        val palette = activity.findViewById<PaletteView>(R.id.paletteView)
        // The down and up events share one instant and one point, (1, 1), so the pair reads as a
        // single tap on the first block.
        val time = SystemClock.uptimeMillis()
        // The first block of the history grid: the colour chosen last.
        palette.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        palette.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        activity.findViewById<Button>(R.id.doneButton).performClick()

        // Done must return the tapped history colour, RED, not the BLUE the screen opened on.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Color.RED, shadowOf(activity).resultIntent.getIntExtra(PaletteActivity.EXTRA_CURRENT_PEN_COLOR, 0))

        // A fresh instance, again opened on BLUE, shows that leaving with back sets
        // RESULT_CANCELED, so the caller gets no colour at all.
        val back = open(Color.BLUE)
        back.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).resultCode)
    }
}
