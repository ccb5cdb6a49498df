package net.lanretra.animemaker.activity.root

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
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
class RootActivityTest {

    @Before
    fun setUp() {
        RealmTestSupport.openRealm()
        AppRunner.pauseFrames()
    }

    @After
    fun tearDown() {
        RealmTestSupport.close()
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** The page the Home tab loads when Root is opened with this deeplink. */
    private fun homePage(deeplink: String?): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), RootActivity::class.java)
        deeplink?.let { intent.putExtra("url", it) }
        val activity = Robolectric.buildActivity(RootActivity::class.java, intent).setup().get()
        return AppRunner.await { findWebView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }
    }

    @Test
    fun homeOpensTheSiteTopOrADeeplinkOnTheSite() {
        assertEquals("https://anime.example", homePage(null))
        assertEquals("https://anime.example/anime/7", homePage("https://anime.example/anime/7?from=push"))
        assertEquals("https://anime.example", homePage("https://other.example/anime/7"))
    }
}
