/*
 * Checks two paths out of the launcher. With the store open, a push-notification tap intent makes
 * the launcher start the root screen with the link in its `url` extra and then finish. Opening
 * root with that very intent then loads the link in a web view. When the store cannot open, the
 * view model reaches `Failed`, and `sendError` starts a mail chooser that carries the failure
 * message and the data file.
 */
package net.lanretra.animemaker.activity.launcher

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import java.io.File
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.root.RootActivity
import net.lanretra.animemaker.service.AnimeMakerFirebaseMessagingServiceTest
import net.lanretra.animemaker.service.RealmManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherActivityTest {

    @Before
    fun setUp() {
        AppRunner.pauseFrames()
    }

    @After
    fun tearDown() {
        AppRunner.closeActivities()
        // Activities are closed before the store is closed.
        RealmTestSupport.close()
    }

    @Test
    fun aPushTapOpensTheStoreThenRootWhoseHomeLoadsItsLink() {
        // The store is open before the launcher starts, so the launcher takes its success path.
        RealmTestSupport.openRealm()
        val tap = AnimeMakerFirebaseMessagingServiceTest.tapIntent("https://anime.example/anime/1")
        val activity = AppRunner.open(LauncherActivity::class.java, tap)

        // The launcher must pass the tapped link on to root unchanged and then finish itself.
        val next = AppRunner.awaitStartedActivity(activity)
        assertEquals(RootActivity::class.java.name, next.component?.className)
        assertEquals("https://anime.example/anime/1", next.getStringExtra("url"))
        AppRunner.await { activity.isFinishing.takeIf { it } }

        // Opens root with the exact intent the launcher started, as the system would.
        val root = AppRunner.open(RootActivity::class.java, next)
        assertEquals("https://anime.example/anime/1", AppRunner.await {
            AppRunner.views<WebView>(root.window.decorView).firstOrNull()?.let { shadowOf(it).lastLoadedUrl }
        })
    }

    @Test
    fun storeErrorIsShownAndSentByMailWithTheDataFile() {
        // A folder where the data file should be: the store cannot open on any machine.
        File(RealmManager.getDataPath()).mkdirs()
        // This test opens no store itself, so the launcher's own attempt meets the folder and
        // fails.
        val activity = AppRunner.open(LauncherActivity::class.java)
        val viewModel = AppRunner.awaitViewModel<LauncherViewModel>(activity)
        // Waits until the state is `Failed`, which carries the message the mail must contain.
        val failed = AppRunner.await { viewModel.state.value as? LauncherViewModel.State.Failed }

        viewModel.sendError(failed.message)

        // The mail is wrapped in a chooser: its SEND intent carries the message as text and the
        // data file as a `content` URI from the app's file provider.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(failed.message, mail.getStringExtra(Intent.EXTRA_TEXT))
        val file = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", file.scheme)
        assertEquals("example.animemaker.fileprovider", file.authority)
        assertTrue(file.path!!.endsWith("default.realm"))
    }
}
