/*
 * Tests UploadActivity against a SiteServer that records what it receives, using a new store for
 * each test. Each test writes a two-frame anime and opens the activity on its id. It then calls
 * the activity's JavaScript bridge object directly, as the page would, and waits for the activity
 * to answer the page by loading a finishUpload(...) javascript: URL into the WebView.
 */
package net.lanretra.animemaker.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.webkit.WebView
import android.widget.TextView
import example.SiteServer
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.R
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.RealmManager
import net.lanretra.animemaker.webapp.WebViewAppInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadActivityTest {

    /**
     * Nullable so that tearDown stops a server only in tests that started one.
     */
    private var server: SiteServer? = null

    @Before
    fun setUp() {
        RealmTestSupport.openRealm()
    }

    @After
    fun tearDown() {
        server?.stop()
        RealmTestSupport.close()
    }

    /** A 100 x 100 anime of two frames: a red stroke on the first, a blue one on the second. */
    private fun anime(): String = runBlocking {
        RealmManager.realm.write {
            val file = copyToRealm(Storage.createNewAnime(false))
            file.width = 100
            file.height = 100
            // The loop below indexes frames 0 and 1. The new anime starts with one frame, so this
            // added frame becomes the second.
            file.frames.add(AnimeFrame().apply { fileId = file.id })
            listOf(Color.RED, Color.BLUE).forEachIndexed { index, color ->
                val line = Line(color, 10, AnimeLine.PenMode.Pen).apply { moveTo(10f, 50f); lineTo(90f, 50f) }
                file.frames[index].saveAnimeLine(this, line)
            }
            file.id
        }
    }

    private fun open(fileId: String): Pair<UploadActivity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), UploadActivity::class.java)
            .putExtra(Const.EXTRA_SELECTED_FILE_ID, fileId)
        val activity = Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
        return activity to activity.findViewById(R.id.webview)
    }

    /**
     * Robolectric's WebView shadow keeps the objects registered with addJavascriptInterface. This
     * fetches the activity's object by its interface name, as the page would reach it.
     */
    private fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface(UploadActivity.JAVASCRIPT_INTERFACE_NAME) as WebViewAppInterface

    @Test
    fun thePagesUploadSendsTheSpeedAndEachFrameAsAPngThenReturnsThePublishedUrl() {
        // also() stores the server before anything can fail, so tearDown stops it even when an
        // assertion throws.
        val server = SiteServer(sessions = emptySet()).start().also { server = it }
        val (activity, webView) = open(anime())

        // The server files what it receives under "7", the first argument. The second argument, 3,
        // is checked at the end as both numbers in the progress text.
        bridge(webView).uploadStart(7, 3, "upload-token")
        // takeIf returns the string only once the last loaded URL equals it, so await keeps
        // polling until the activity reports success to the page.
        AppRunner.await { "javascript:finishUpload(true);".takeIf { it == shadowOf(webView).lastLoadedUrl } }

        // The speed 5 is the one the new anime carries, since this test never sets a speed.
        assertEquals(mapOf("7" to 5), server.speeds)
        val frames = server.frames.getValue("7")
        // Both frames arrive, keyed by their frame index.
        assertEquals(setOf(0, 1), frames.keys)
        listOf(Color.RED, Color.BLUE).forEachIndexed { index, color ->
            val png = BitmapFactory.decodeByteArray(frames.getValue(index), 0, frames.getValue(index).size)
            assertEquals(color, png.getPixel(50, 50))
        }
        assertEquals(activity.getString(R.string.upload_progress, 3, 3), activity.findViewById<TextView>(R.id.progressText).text)

        // The published URL comes back through the bridge. The activity must finish with RESULT_OK
        // and pass the URL on in its result extra.
        bridge(webView).uploadFinish("https://anime.example/anime/7")
        AppRunner.await { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://anime.example/anime/7", shadowOf(activity).resultIntent.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL))
    }

    @Test
    fun aRefusedFrameStopsTheUpload() {
        // Every PNG is longer than 10 bytes, so the server refuses the very first frame.
        val server = SiteServer(sessions = emptySet(), maxFrameBytes = 10).start().also { server = it }
        val (_, webView) = open(anime())

        bridge(webView).uploadStart(7, 3, "upload-token")
        AppRunner.await { "javascript:finishUpload(false);".takeIf { it == shadowOf(webView).lastLoadedUrl } }
        // The speed was still sent before the refusal, but no frame was stored under "7".
        assertEquals(mapOf("7" to 5), server.speeds)
        assertEquals(null, server.frames["7"])
    }
}
