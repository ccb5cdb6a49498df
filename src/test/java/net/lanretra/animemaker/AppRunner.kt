package net.lanretra.animemaker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs the main looper until a condition holds, while the app's background work (the store,
 * rendering) goes on in its own threads. Frames come only as the looper's clock advances, so an
 * endless animation (a progress spinner) does not keep the looper busy forever.
 */
object AppRunner {

    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    fun <T : Any> await(timeoutMillis: Long = 20_000, condition: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            condition()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The screen's view model, once its composition has made it.
     */
    inline fun <reified T : ViewModel> awaitViewModel(activity: ComponentActivity): T = await {
        activity.viewModelStore.keys().firstNotNullOfOrNull { activity.viewModelStore[it] as? T }
    }

    fun awaitStartedActivity(activity: Activity): Intent =
        await { shadowOf(activity).nextStartedActivity }
}
