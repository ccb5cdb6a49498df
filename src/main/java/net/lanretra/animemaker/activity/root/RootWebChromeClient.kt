/*
 * Answers a web page's file request by passing its callback to onChoosing and then launching a
 * system picker for openable images. Returning true tells the WebView that the app owns the
 * callback, so whoever keeps it must later invoke it with the picked URIs or null.
 */
package net.lanretra.animemaker.activity.root

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

class RootWebChromeClient(
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val onChoosing: (ValueCallback<Array<Uri>>?) -> Unit,
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        onChoosing.invoke(filePathCallback)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        launcher.launch(intent)
        return true
    }
}
