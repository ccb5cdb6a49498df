/*
 * Bridges a WebView page and the native upload client. JavaScript calls uploadStart, which creates
 * an APIClient and begins uploading, and the client's progress goes to the host delegate.
 * Completion is reported back to the page by running its finishUpload function. The page then
 * calls uploadFinish with the anime URL, which is passed on to the delegate.
 */
package net.lanretra.animemaker.webapp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

import net.lanretra.animemaker.api.APIClient;

public class WebViewAppInterface implements APIClient.APIClientDelegate {

    @NonNull
    Context context;
    @Nullable
    APIClient apiClient;

    private WebView webView;

    private WebViewAppInterfaceDelegate delegate;

    public interface WebViewAppInterfaceDelegate {
        void uploadProgress(int progress, int total);
        void uploadFinish(String animeUrl);
        File getCacheDir();
    }

    public WebViewAppInterface(Context context, WebView webView,
                               WebViewAppInterfaceDelegate delegate) {
        this.context = context;
        this.webView = webView;
        this.delegate = delegate;
    }

    /**
     * Each call replaces apiClient with a new client for the given ids and token.
     */
    @JavascriptInterface
    public void uploadStart(final int animeId, final int userId, final String uploadToken) {

        Log.i("uploadStart", animeId + ":" + userId + ":" + uploadToken);
        apiClient = new APIClient(animeId, userId, uploadToken, this);
        apiClient.uploadStart();
    }

    @JavascriptInterface
    public void uploadFinish(final String animeUrl) {

        Log.i("uploadFinish", animeUrl);
        this.delegate.uploadFinish(animeUrl);
    }

    @Override
    public void uploadProgress(int progress, int total) {
        this.delegate.uploadProgress(progress, total);
    }

    /**
     * Runs finishUpload(true); or finishUpload(false); in the page, because a Boolean concatenates
     * as its literal text.
     */
    @Override
    public void uploadCompletion(final Boolean success) {

        Log.i("webview", success + "");
        String script = "finishUpload(" + success + ");";
        webView.loadUrl("javascript:" + script);
    }

    /**
     * Gives the upload client the host's cache directory through the delegate.
     */
    @Override
    public File getCacheDir() {
        return delegate.getCacheDir();
    }
}
