/*
 * Resolves the launcher activity from the app's own launch intent and builds it. It waits for that
 * screen's LauncherViewModel to either start another activity or report a Failed state, then
 * settles and saves each screen it reaches. Frames are paused before any activity exists, so both
 * screens are drawn only as AppRunner.await moves the looper's clock. Robolectric records a
 * started activity but does not open it, so this class builds that second activity itself from the
 * recorded intent.
 */
package net.lanretra.animemaker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import java.io.File
import net.lanretra.animemaker.activity.launcher.LauncherViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app under Robolectric from the manifest's launcher
 * activity, follows it to the screen it opens, and saves a PNG of each screen under
 * target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {

    /**
     * The path is relative to the working directory. The folder is created when the test instance
     * is made, and mkdirs does nothing if it already exists.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        AppRunner.pauseFrames()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get() as ComponentActivity
        val viewModel = AppRunner.awaitViewModel<LauncherViewModel>(launcher)
        // Returns whichever appears first: the Intent the launcher started or its Failed state.
        // The result is typed only as Any, so the cast at the second buildActivity relies on these
        // being the only two outcomes.
        val next = AppRunner.await {
            shadowOf(launcher).nextStartedActivity ?: (viewModel.state.value as? LauncherViewModel.State.Failed)
        }
        settle()
        save(launcher, 1)
        if (next is LauncherViewModel.State.Failed) {
            println("Showing: ${launcher.javaClass.simpleName} (the store could not be opened: ${next.message})")
            return
        }
        val root = Robolectric.buildActivity(
            Class.forName((next as Intent).component!!.className).asSubclass(Activity::class.java), next
        ).setup().get()
        settle()
        save(root, 2)
        println("Showing: ${root.javaClass.simpleName}")
    }

    /**
     * Idles the main looper for about 2 seconds of wall time. The condition stays null until the
     * deadline, so await keeps advancing the clock in 16 ms steps, letting loading and animations
     * reach a still picture.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 2000
        AppRunner.await { if (System.currentTimeMillis() > end) true else null }
    }

    private fun save(activity: Activity, index: Int) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. With this class's qualifiers (360 x 760
        // dp at xhdpi, 2 px per dp) a full-screen window is 720 x 1520 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The index prefix keeps the files in the order the screens appeared. A later run
        // overwrites them.
        val file = File(screens, "$index-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }
}
