package net.lanretra.animemaker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs the main looper until a condition holds, while the app's background work (the store,
 * rendering) goes on in its own threads. Frames come only as the looper's clock advances, so an
 * endless animation (a progress spinner) does not keep the looper busy forever.
 */
object AppRunner {

    /**
     * While frames are paused, they come only as the looper's clock advances, which await does 16
     * ms at a time.
     */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Returns the first non-null result of condition. Once the wall-clock timeout has passed, it
     * throws IllegalStateException, which click turns into an AssertionError.
     */
    fun <T : Any> await(timeoutMillis: Long = 20_000, condition: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Advances the main looper's clock by one 16 ms frame and runs what falls due in it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            condition()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives the background threads time before the next check.
            Thread.sleep(20)
        }
    }

    /**
     * Controllers of the activities opened and not yet closed.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Starts the activity as the system would; [closeActivities] ends it with the test. */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** Ends one activity the test opened, as the system does once it has finished. */
    fun close(activity: Activity) {
        // first throws NoSuchElementException for an activity that was not started through open.
        opened.first { it.get() === activity }.also { opened -= it }.pause().stop().destroy()
        // One looper pass runs the work that the destroy posted.
        await { Unit }
    }

    /**
     * Ends the activities the test opened. Compose's one UI dispatcher for the process outlives
     * the test: a screen left open would keep a frame request that Robolectric drops between
     * tests, and the screens of later tests would never recompose.
     */
    fun closeActivities() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        await { Unit }
    }

    /**
     * The screen's view model, once its composition has made it.
     */
    inline fun <reified T : ViewModel> awaitViewModel(activity: ComponentActivity): T = await {
        // The first stored view model of type T, or null, which keeps the wait going until the
        // composition has made one.
        activity.viewModelStore.keys().firstNotNullOfOrNull { activity.viewModelStore[it] as? T }
    }

    fun awaitStartedActivity(activity: Activity): Intent =
        await { shadowOf(activity).nextStartedActivity }

    /** The Compose nodes of every window that shows (dialogs included), merged as a user sees them. */
    fun composeNodes(): List<SemanticsNode> {
        val windows = WindowManagerGlobal.getInstance()
        // viewRootNames holds every attached window's root, so dialogs are searched along with the
        // activity.
        return windows.viewRootNames.mapNotNull { windows.getRootView(it) }
            .flatMap { views<RootForTest>(it) }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    }

    /** The views of this type in the tree, outermost first; a match's own children are not searched. */
    inline fun <reified T : Any> views(root: View): List<T> = views(root, T::class.java)

    fun <T : Any> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root))
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The node's text and content description, as one string. */
    fun SemanticsNode.label(): String =
        listOfNotNull(config.getOrNull(SemanticsProperties.Text), config.getOrNull(SemanticsProperties.ContentDescription))
            .flatten().joinToString(" ")

    /** Taps the first enabled clickable node that the condition picks, once it shows. */
    fun click(pick: (SemanticsNode) -> Boolean) {
        val node = try {
            // Waits for the first match to show; the condition is checked again on every pass.
            await { composeNodes().firstOrNull { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config && pick(it) } }
        } catch (e: IllegalStateException) {
            // Lists each node's role, label and bounds, so a failed lookup tells what the screen
            // showed.
            throw AssertionError("not shown; the screen shows ${composeNodes().map { "${it.config.getOrNull(SemanticsProperties.Role)} ${it.label()} ${it.boundsInRoot}" }}", e)
        }
        // The !! fails with a NullPointerException if the node's click action has no lambda.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Matches the whole label exactly, with text and description joined by one space.
     */
    fun click(text: String) = click { it.label() == text }

    /** The node with this text or description, once it shows. */
    fun shows(text: String): SemanticsNode = await { composeNodes().firstOrNull { it.label() == text } }
}
