/*
 * Drives the root screen through its web views and Compose nodes. Tabs, the top bar's buttons and
 * the floating button are told apart only by their role and position on screen. The tests cover
 * how the Home tab picks its page, tab reloads, share and settings, the page file chooser, and the
 * floating button that opens a new anime on the canvas. A final test opens and deletes an anime
 * from the file list tab. The store is opened in `setUp`, so every activity here finds it ready.
 */
package net.lanretra.animemaker.activity.root

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.lanretra.animemaker.activity.canvas.CanvasV2Activity
import net.lanretra.animemaker.activity.settings.SettingsActivity
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.RealmManager
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.AppRunner.label
import net.lanretra.animemaker.R
import net.lanretra.animemaker.RealmTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RootActivityTest {

    @Before
    fun setUp() {
        RealmTestSupport.openRealm()
        AppRunner.pauseFrames()
    }

    @After
    fun tearDown() {
        AppRunner.closeActivities()
        RealmTestSupport.close()
    }

    private fun SemanticsNode.role() = config.getOrNull(SemanticsProperties.Role)

    /**
     * Tabs are ordered by their left edge, and a tab's ordinal is taken as its place counting from
     * the left.
     */
    private fun tapTab(tab: Tab) = AppRunner.click { node ->
        node.id == AppRunner.composeNodes().filter { it.role() == Role.Tab }.sortedBy { it.boundsInRoot.left }[tab.ordinal].id
    }

    /** The top bar's buttons (share, settings) left to right, or the floating button below them. */
    private fun buttons() = AppRunner.composeNodes().filter { it.role() == Role.Button }.sortedBy { it.boundsInRoot.left }

    /** The web view that shows this page now. */
    private fun shownPage(activity: RootActivity, url: String): WebView = AppRunner.await {
        // Waits until some web view in the window has this URL as the last one it loaded.
        AppRunner.views<WebView>(activity.window.decorView).firstOrNull { shadowOf(it).lastLoadedUrl == url }
    }

    /** The page the Home tab loads when Root is opened with this deeplink. */
    private fun homePage(deeplink: String?): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), RootActivity::class.java)
        // With no deeplink, the intent has no `url` extra at all.
        deeplink?.let { intent.putExtra("url", it) }
        val activity = AppRunner.open(RootActivity::class.java, intent)
        return AppRunner.await { AppRunner.views<WebView>(activity.window.decorView).firstOrNull()?.let { shadowOf(it).lastLoadedUrl } }
    }

    @Test
    fun homeOpensTheSiteTopOrADeeplinkOnTheSite() {
        // With no link, Home shows the site's top page. A link on the site loses its query string,
        // and a link to any other host falls back to the top page.
        assertEquals("https://anime.example", homePage(null))
        assertEquals("https://anime.example/anime/7", homePage("https://anime.example/anime/7?from=push"))
        assertEquals("https://anime.example", homePage("https://other.example/anime/7"))
    }

    @Test
    fun tabsLoadTheirTopPagesAndTappingTheShownTabReloadsIt() {
        val activity = AppRunner.open(RootActivity::class.java)
        shownPage(activity, "https://anime.example")
        tapTab(Tab.Notification)
        val notifications = shownPage(activity, "https://anime.example/notification")
        // After moving inside the tab, tapping the tab that is already shown must load its top
        // page again.
        notifications.loadUrl("https://anime.example/notification/3")
        tapTab(Tab.Notification)
        shownPage(activity, "https://anime.example/notification")
        tapTab(Tab.Account)
        shownPage(activity, "https://anime.example/account/home/")
    }

    @Test
    fun shareSendsThePageAndSettingsOpensTheSettingsScreen() {
        val activity = AppRunner.open(RootActivity::class.java)
        val home = shownPage(activity, "https://anime.example")
        // Exactly two buttons are expected, share to the left of settings.
        val (share, settings) = AppRunner.await { buttons().takeIf { it.size == 2 } }
        AppRunner.click { it.id == share.id }
        val chooser = AppRunner.awaitStartedActivity(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is the page title, a line break, then the page URL.
        assertEquals("${home.title}\nhttps://anime.example", sent.getStringExtra(Intent.EXTRA_TEXT))

        AppRunner.click { it.id == settings.id }
        assertEquals(SettingsActivity::class.java.name, AppRunner.awaitStartedActivity(activity).component?.className)
    }

    @Test
    fun aPagesFileChooserGetsThePickedImageOrNullWhenCancelled() {
        val activity = AppRunner.open(RootActivity::class.java)
        val home = shownPage(activity, "https://anime.example")
        val picked = mutableListOf<List<Uri>?>()
        fun choose(resultCode: Int, data: Intent?) {
            // Each chooser request must start a GET_CONTENT pick. The result fed back is then
            // passed to the page's callback, as a list of URIs or as null.
            shadowOf(home).webChromeClient.onShowFileChooser(home, { picked += it?.toList() }, null)
            val pick = AppRunner.awaitStartedActivity(activity)
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            shadowOf(activity).receiveResult(pick, resultCode, data)
            AppRunner.await { Unit }
        }
        choose(Activity.RESULT_CANCELED, null)
        choose(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/1")))
        // A cancelled pick gives the page null, and an accepted one gives it the single picked
        // URI.
        assertEquals(listOf(null, listOf(Uri.parse("content://media/images/1"))), picked)
    }

    @Test
    fun theFloatingButtonShowsOnTheSitesPagesAndOpensANewAnimeOnTheCanvasWhoseUploadOpensOnHome() {
        val activity = AppRunner.open(RootActivity::class.java)
        val home = shownPage(activity, "https://anime.example")
        // The settings button serves as a landmark, since the floating button sits below its
        // bottom edge.
        val settings = AppRunner.await { buttons().takeIf { it.size == 2 } }[1]
        shadowOf(home).webViewClient.onPageFinished(home, "https://other.example/")
        AppRunner.await { Unit }
        // A page from another host shows no floating button, so the count stays at two.
        assertEquals(2, buttons().size)

        shadowOf(home).webViewClient.onPageFinished(home, "https://anime.example/anime/3")
        AppRunner.click { it.role() == Role.Button && it.boundsInRoot.top > settings.boundsInRoot.bottom }
        // Started intents with no component are skipped until the canvas intent turns up.
        val canvas = AppRunner.await { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null } }
        assertEquals(CanvasV2Activity::class.java.name, canvas.component?.className)
        val file = Storage.findAnimeFile(RealmManager.realm, canvas.getStringExtra("extra_selected_file_id")!!)
        // The new anime passed to the canvas starts with a single frame.
        assertEquals(1, file.frames.size)

        // The canvas comes back with an uploaded anime: Home opens it.
        shadowOf(activity).receiveResult(canvas, Activity.RESULT_OK, Intent().putExtra("extra_uploaded_anime_url", "https://anime.example/anime/9"))
        // Home now shows the uploaded anime's URL that the canvas returned.
        shownPage(activity, "https://anime.example/anime/9")
    }

    @Test
    fun theFileListTabOpensAnAnimeOnTheCanvasAndRemovesItOnlyAfterConfirming() {
        // This uses the app's own store, which `setUp` opened, so the file list finds the anime.
        val realm = RealmManager.realm
        val id = runBlocking {
            realm.write {
                val file = copyToRealm(Storage.createNewAnime(false))
                val line = Line(Color.RED, 10, AnimeLine.PenMode.Pen).apply { moveTo(10f, 50f); lineTo(90f, 50f) }
                file.frames[0].saveAnimeLine(this, line)
                file.id
            }
        }
        val activity = AppRunner.open(RootActivity::class.java)
        shownPage(activity, "https://anime.example")
        tapTab(Tab.FileList)
        // The anime's list item is found by its label, which holds its frame count, here 1.
        AppRunner.click { it.label().contains("1 ${activity.getString(R.string.file_list_item_frames)}") }
        val canvas = AppRunner.awaitStartedActivity(activity)
        assertEquals(CanvasV2Activity::class.java.name, canvas.component?.className)
        assertEquals(id, canvas.getStringExtra("extra_selected_file_id"))

        // The remove button is the lowest button with no label.
        val remove = buttons().filter { it.label().isEmpty() }.maxBy { it.boundsInRoot.top }
        AppRunner.click { it.id == remove.id }
        AppRunner.shows(activity.getString(R.string.dialog_delete_file_message))
        AppRunner.click(activity.getString(R.string.button_cancel))
        AppRunner.await { Unit }
        // Cancel closes the dialog and the anime is still stored.
        assertEquals(1L, realm.query(AnimeFile::class).count().find())

        AppRunner.click { it.id == remove.id }
        AppRunner.click(activity.getString(R.string.button_delete))
        AppRunner.shows(activity.getString(R.string.file_list_item_not_found))
        // Delete removes the anime from the store, and the list shows its "not found" text.
        assertEquals(0L, realm.query(AnimeFile::class).count().find())
    }
}
