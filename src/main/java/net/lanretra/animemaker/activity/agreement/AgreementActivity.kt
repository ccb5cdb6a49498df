/*
 * Shows the terms page in a WebView and closes the screen once the user taps agree, with
 * AgreementViewModel supplying the URL and the finish signal through LiveData.
 */
package net.lanretra.animemaker.activity.agreement

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import net.lanretra.animemaker.R

class AgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        val viewModel = ViewModelProvider(this).get(AgreementViewModel::class.java)
        val webView = findViewById<WebView>(R.id.webview)
        viewModel.loadWebView.observe(this) { url ->
            webView.loadUrl(url)
        }
        findViewById<Button>(R.id.agree_button).setOnClickListener {
            viewModel.onClickAgreeButton(this)
        }
        viewModel.finishActivity.observe(this) {
            finish()
        }
        // Posts the terms URL, which the loadWebView observer above passes to the WebView.
        viewModel.onCreate(this)
    }

}
