/*
 * Offers WebView setup helpers and a view binding for the web-view screen, all marked @Keep.
 * loadUrl resets the WebView's stored state, applies its settings, starts loading the page and
 * then registers the JavaScript bridge objects. WebviewBinding.bind looks up every child view once
 * and exposes them as fields.
 */
package `in`.torvenor.sdk.gateway.binding

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import `in`.torvenor.sdk.gateway.model.JSInterface
import resources.R

@Keep
fun setWebViewClient(webView: WebView, client: WebViewClient) {
    webView.webViewClient = client
}

@Keep
fun setWebChromeClient(webView: WebView, client: WebChromeClient) {
    webView.webChromeClient = client
}

/**
 * Disables content debugging, clears form data, history and cache, then sets the WebView settings
 * before loading the page. Bridge objects are registered after loadUrl is called, in the order the
 * collection yields them.
 */
@Keep
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
fun loadUrl(webView: WebView, url: String?, javascriptInterfaceList: Collection<JSInterface>?) {
    // This is a static call, so it applies to every WebView in the app process, not just this one.
    WebView.setWebContentsDebuggingEnabled(false)
    webView.clearFormData()
    webView.clearHistory()
    webView.clearCache(true)
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    val settingsWebView = webView.settings
    settingsWebView.saveFormData = false
    settingsWebView.javaScriptEnabled = true
    settingsWebView.domStorageEnabled = true
    webView.requestFocus(View.FOCUS_DOWN)
    settingsWebView.javaScriptCanOpenWindowsAutomatically = true
    // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking all
    // mixed content.
    settingsWebView.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    settingsWebView.setSupportMultipleWindows(true)
    settingsWebView.setGeolocationEnabled(true)
    // Geolocation permissions data is stored under the app's private files directory.
    settingsWebView.setGeolocationDatabasePath(webView.context.filesDir.path)

    // A null or empty url loads nothing, but the settings above and the interfaces below are still
    // applied.
    if (!url.isNullOrEmpty()) {
        Log.d("TAG", "loadUrlBinding 47: $url")
        webView.loadUrl(url)
    }
    // A null collection registers nothing; each entry's name becomes the JavaScript global that
    // exposes its interfaceObject.
    javascriptInterfaceList?.forEach {
        webView.addJavascriptInterface(it.interfaceObject, it.name)
    }
}

/**
 * View binding over the fragment_webview layout; errorInclude binds the included error view.
 */
@Keep
class WebviewBinding private constructor(val root: View) {
    /**
     * requireViewById throws if the id is missing, so bind fails at once when the layout lacks any
     * of these views.
     */
    val webView: WebView = ViewCompat.requireViewById(root, R.id.web_view)
    val popupContainer: RelativeLayout = ViewCompat.requireViewById(root, R.id.popup_container)
    val swipeRefresh: SwipeRefreshLayout = ViewCompat.requireViewById(root, R.id.swipe_refresh)
    val loadingView: View = ViewCompat.requireViewById(root, R.id.loading_view)
    val loadingText: TextView = ViewCompat.requireViewById(root, R.id.loading_text)
    val progressBar: ProgressBar = ViewCompat.requireViewById(root, R.id.progress_bar)
    val internetStatusText: TextView = ViewCompat.requireViewById(root, R.id.internet_status_text)
    val internetStatusBanner: View = ViewCompat.requireViewById(root, R.id.internet_status_banner)
    /**
     * The error views are looked up inside the included error view, not from root.
     */
    val errorInclude = ErrorBinding(ViewCompat.requireViewById(root, R.id.error_include))

    class ErrorBinding(val errorView: View) {
        val errorMessage: TextView = ViewCompat.requireViewById(errorView, R.id.error_message)
        val errorHeading: TextView = ViewCompat.requireViewById(errorView, R.id.error_heading)
        val errorIcon: ImageView = ViewCompat.requireViewById(errorView, R.id.error_icon)
        val errorDetail: TextView = ViewCompat.requireViewById(errorView, R.id.error_detail)
        val retryButton: Button = ViewCompat.requireViewById(errorView, R.id.retry_button)
    }

    companion object {
        /**
         * JvmStatic lets Java callers use WebviewBinding.bind(view) without going through
         * Companion.
         */
        @JvmStatic
        fun bind(view: View) = WebviewBinding(view)
    }
}
