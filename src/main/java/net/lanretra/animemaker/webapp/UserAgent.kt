/*
 * Appends an app-specific token to a WebView's default user agent, separated by a slash; the token
 * is a string resource plus fixed OS, type and version fields.
 */
package net.lanretra.animemaker.webapp

import android.content.Context
import android.webkit.WebView
import net.lanretra.animemaker.R

fun WebView.setupCustomUserAgent() {
    val defaultUA = settings.userAgentString
    val customUA = context.getCustomUserAgentString()

    settings.userAgentString = "$defaultUA/$customUA"
}

private fun Context.getCustomUserAgentString(): String {
    val baseUA = getString(R.string.webview_ua)
    val appInfo = ":os=android,type=lite,version=202411301"
    return baseUA + appInfo
}
