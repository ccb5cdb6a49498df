/*
 * Tests a RootViewModel built on a test Realm, a BillingManager for the Robolectric application
 * and a CachingRenderer. setUp opens the store before it builds the view model, and tearDown calls
 * RealmTestSupport.close after each test. One test passes page loads and a session cookie through
 * onPageLoaded and reads uiState. The other creates an anime through the view model and finds it
 * in the store.
 */
package net.lanretra.animemaker.activity.root

import android.webkit.CookieManager
import io.realm.kotlin.Realm
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.api.Session
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RootViewModelTest {

    private lateinit var realm: Realm
    private lateinit var viewModel: RootViewModel

    @Before
    fun setUp() {
        realm = RealmTestSupport.openRealm()
        val app = RuntimeEnvironment.getApplication()
        // Files.createTempDirectory makes a new, empty folder on each run of setUp, so each test's
        // renderer starts with its own cache folder.
        viewModel = RootViewModel(null, realm, BillingManager(app), CachingRenderer(Files.createTempDirectory("cache").toFile()))
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    @Test
    fun aLoadedPageSetsTheBannerAndButtonRulesAndTakesTheSessionFromTheCookie() {
        val app = RuntimeEnvironment.getApplication()
        // The cookie is set before any page loads, so the anime page load can copy its session
        // value into Session.sessionId.
        CookieManager.getInstance().setCookie("https://api.example", "_animemaker_session=abc")

        // A page on another host must hide both the ad banner and the button, and an anime page
        // must show both.
        viewModel.onPageLoaded(app, "https://other.example/")
        AppRunner.await { Unit }
        assertFalse(viewModel.uiState.value.isAdBannerVisible)
        assertFalse(viewModel.uiState.value.isFabVisible)

        viewModel.onPageLoaded(app, "https://anime.example/anime/1")
        AppRunner.await { Unit }
        assertTrue(viewModel.uiState.value.isAdBannerVisible)
        assertTrue(viewModel.uiState.value.isFabVisible)
        assertEquals("abc", Session.sessionId)
    }

    @Test
    fun theNewAnimeButtonMakesAStoredAnimeOfOneFrame() {
        val file = runBlocking { viewModel.createAnimeFile() }
        assertEquals(1, Storage.findAnimeFile(realm, file.id).frames.size)
    }
}
