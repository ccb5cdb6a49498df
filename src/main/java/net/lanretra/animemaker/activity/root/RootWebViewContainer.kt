/*
 * Owns one configured WebView for a single tab and decides what it loads first. The view runs
 * JavaScript, plays media without a tap and cannot open local files, and its client reports to the
 * shared event callback. loadIfNeed does nothing once the view has a URL, so repeated calls keep
 * the current page, while loadTop always loads the tab's start page.
 */
package net.lanretra.animemaker.activity.root

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import net.lanretra.animemaker.webapp.setupCustomUserAgent

class RootWebViewContainer(
    context: Context,
    private val tab: Tab,
    private val deeplinkURL: String?,
    webChromeClient: RootWebChromeClient,
    onReceiveEvent: (RootWebViewClient.Event) -> Unit,
) {

    val webView: WebView = WebView(context).apply {
        settings.run {
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
        }
        webViewClient = RootWebViewClient(onReceiveEvent)
        this.webChromeClient = webChromeClient

        setupCustomUserAgent()
    }

    fun loadIfNeed() {
        if (webView.url == null) {
            // A deep link is used only on the Home tab and only when its scheme and host match the
            // site, ignoring case; any other link falls back to the start page.
            if (tab == Tab.Home && deeplinkURL != null && isSiteURL(deeplinkURL)) {
                webView.loadUrl(deeplinkURL)
            } else {
                loadTop()
            }
        }
    }

    private fun isSiteURL(url: String): Boolean {
        val uri = Uri.parse(url)
        val site = Uri.parse("https://anime.example")
        return uri.scheme.equals(site.scheme, ignoreCase = true) &&
            uri.host.equals(site.host, ignoreCase = true)
    }

    fun loadTop() {
        webView.loadUrl(
            when (tab) {
                Tab.Home -> "https://anime.example"
                Tab.Notification -> "https://anime.example/notification"
                Tab.Account -> "https://anime.example/account/home/"
                Tab.FileList -> ""
            }
        )
    }
}
