package net.lanretra.animemaker.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.lanretra.animemaker.R
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.webapp.WebViewAppInterface
import net.lanretra.animemaker.webapp.setupCustomUserAgent

/**
 * The site's upload page for one anime. The page starts the upload through the JavaScript
 * interface; this screen shows its progress and, when the page reports the published anime,
 * returns its URL with RESULT_OK.
 */
class UploadActivity : AppCompatActivity(), WebViewAppInterface.WebViewAppInterfaceDelegate {

    companion object {
        const val UPLOAD_PAGE_URL = "https://anime.example/upload"
        const val JAVASCRIPT_INTERFACE_NAME = "AnimeMaker"
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)

        // The file ID is required. Without it the screen throws instead of opening an upload page
        // with nothing to send.
        val fileId = intent.getStringExtra(Const.EXTRA_SELECTED_FILE_ID)
            ?: throw IllegalArgumentException("selected file ID is missed")
        // The upload client sends the current file.
        val file = Storage.findAnimeFile(realm, fileId)
        Storage.setCurrentFile(file)

        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.setupCustomUserAgent()
        webView.webViewClient = WebViewClient()
        // The interface is added before loadUrl so that the upload page's scripts can reach it
        // from their first load.
        webView.addJavascriptInterface(WebViewAppInterface(this, webView, this), JAVASCRIPT_INTERFACE_NAME)
        // The page gets the canvas size and frame count, e.g. a 320 x 240 anime with 12 frames
        // loads "?width=320&height=240&frames=12".
        webView.loadUrl("$UPLOAD_PAGE_URL?width=${file.width}&height=${file.height}&frames=${file.frames.size}")
    }

    override fun uploadProgress(progress: Int, total: Int) {
        // The delegate can be called off the main thread, so views are only touched in
        // runOnUiThread.
        runOnUiThread {
            // Max is set before progress because ProgressBar clamps progress to the current max.
            progressBar.max = total
            progressBar.progress = progress
            progressText.text = getString(R.string.upload_progress, progress, total)
        }
    }

    /**
     * The page hands over the published anime's URL.
     */
    override fun uploadFinish(animeUrl: String) {
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra(Const.EXTRA_UPLOADED_ANIME_URL, animeUrl))
            finish()
        }
    }
}
