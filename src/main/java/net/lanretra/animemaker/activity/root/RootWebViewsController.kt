/*
 * Builds the three web tab containers up front, all sharing one chrome client and one event
 * callback, and routes per-tab operations to them. Only Home receives the deep link. FileList has
 * no container: get throws for it, loadTop and openURL ignore it, and shareText returns null.
 */
package net.lanretra.animemaker.activity.root

import android.content.Context

class RootWebViewsController(
    context: Context,
    chromeClient: RootWebChromeClient,
    deeplinkURL: String?,
    onReceiveEvent: (RootWebViewClient.Event) -> Unit,
) {

    val homeRootWebViewContainer = RootWebViewContainer(context, Tab.Home, deeplinkURL, chromeClient, onReceiveEvent)
    val notificationRootWebViewContainer = RootWebViewContainer(context, Tab.Notification, null, chromeClient, onReceiveEvent)
    val accountRootWebViewContainer = RootWebViewContainer(context, Tab.Account, null, chromeClient, onReceiveEvent)

    /**
     * The web tab's container; FileList has none.
     */
    operator fun get(tab: Tab): RootWebViewContainer = when (tab) {
        Tab.Home -> homeRootWebViewContainer
        Tab.Notification -> notificationRootWebViewContainer
        Tab.Account -> accountRootWebViewContainer
        // Callers must check for FileList before indexing, unlike the other methods here, which
        // tolerate it.
        Tab.FileList -> throw IllegalArgumentException("FileList has no web view")
    }

    fun loadTop(tab: Tab) {
        when (tab) {
            Tab.Home -> homeRootWebViewContainer.loadTop()
            Tab.Notification -> notificationRootWebViewContainer.loadTop()
            Tab.Account -> accountRootWebViewContainer.loadTop()
            Tab.FileList -> {}
        }
    }

    fun openURL(tab: Tab, url: String) {
        when (tab) {
            Tab.Home -> homeRootWebViewContainer.webView.loadUrl(url)
            Tab.Notification -> notificationRootWebViewContainer.webView.loadUrl(url)
            Tab.Account -> accountRootWebViewContainer.webView.loadUrl(url)
            Tab.FileList -> {}
        }
    }

    fun shareText(tab: Tab): String? {
        val view = when (tab) {
            Tab.Home -> homeRootWebViewContainer.webView
            Tab.Notification -> notificationRootWebViewContainer.webView
            Tab.Account -> accountRootWebViewContainer.webView
            Tab.FileList -> null
        }
        // Gives the title and URL on two lines: a page titled Top yields Top, a newline, then its
        // URL. A null title or URL is written as null.
        return view?.let { "${it.title}\n${it.url}" }
    }
}
