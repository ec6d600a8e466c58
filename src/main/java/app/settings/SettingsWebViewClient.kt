/*
 * Client for the preset animation WebViews. It routes every resource request through a
 * WebViewAssetLoader, and after a page finishes it reveals the WebView it was built with, but only
 * if it was created enabled.
 */
package app.settings

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import java.util.concurrent.atomic.AtomicBoolean

@VisibleForTesting
internal class SettingsWebViewClient(
    enabled: Boolean,
    private val webView: WebView,
    private val assetLoader: WebViewAssetLoader,
) : WebViewClientCompat() {

    /**
     * This is set only in the constructor, and nothing in this class changes it later.
     */
    private val enabled: AtomicBoolean = AtomicBoolean(enabled)

    @UiThread
    @VisibleForTesting
    fun isEnabled(): Boolean = enabled.get()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onPageFinished(view: WebView?, url: String?) {
        // The web view starts out invisible; it is shown only once the page has finished loading
        // and only when enabled.
        if (isEnabled()) {
            // This shows the webView passed to the constructor, not the view argument of the
            // callback.
            webView.visibility = View.VISIBLE
        }
    }

    /**
     * A null result is returned when no loader handler matches the URL, and it lets the WebView
     * load the request itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return assetLoader.shouldInterceptRequest(request.url)
    }
}
