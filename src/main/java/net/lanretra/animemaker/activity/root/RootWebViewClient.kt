/*
 * Turns WebView page-lifecycle callbacks into Event values passed to one callback supplied by the
 * owner. A page start reports loading true and sets the cookies again, a finish reports loading
 * false then loaded, and an error reports loading false with no URL. Navigation to the app's own
 * register link is intercepted and reported as a trigger instead of being loaded.
 */
package net.lanretra.animemaker.activity.root

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

typealias OnReceivedRootWebViewEvent = (RootWebViewClient.Event) -> Unit

/**
 * @property onReceiveEvent called on page loading, page loaded and navigation events
 */
class RootWebViewClient(private val onReceiveEvent: OnReceivedRootWebViewEvent) : WebViewClient() {

    sealed class Event {
        data class OnPageLoading(val loading: Boolean, val url: String?): Event()
        data class OnPageLoaded(val url: String?): Event()

        // trigger
        object ShowSettingScreen: Event()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onReceiveEvent(Event.OnPageLoading(true, url))

        setupCookie()
    }


    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Loading false is sent before loaded, so a listener sees loading stop before it acts on
        // the finished page.
        onReceiveEvent(Event.OnPageLoading(false, url))
        onReceiveEvent(Event.OnPageLoaded(url))
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // The URL is null here, so listeners must accept a null url when loading stops after a
        // failure.
        onReceiveEvent(Event.OnPageLoading(false, null))
    }


    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request becomes the text null, which misses the prefix and falls through to the
        // default handling.
        val url = request?.url.toString()
        if (url.startsWith("animemaker://app/register_premium")) {
            onReceiveEvent(Event.ShowSettingScreen)
            // Returning true keeps the WebView from loading this link itself.
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    private fun setupCookie() {
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val address = "https://anime.example"
        cookieManager.setCookie(address, "os=android; path=/;")
        // app version reported to the server
        cookieManager.setCookie(address, String.format("app_ver=%d; path=/;", 202411301))
    }

}
