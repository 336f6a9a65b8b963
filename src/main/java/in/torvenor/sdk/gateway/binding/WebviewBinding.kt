package `in`.torvenor.sdk.gateway.binding

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.Keep

import `in`.torvenor.sdk.gateway.model.JSInterface

@Keep
fun setWebViewClient(webView: WebView, client: WebViewClient) {
    webView.webViewClient = client
}

@Keep
fun setWebChromeClient(webView: WebView, client: WebChromeClient) {
    webView.webChromeClient = client
}

@Keep
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
fun loadUrl(webView: WebView, url: String?, javascriptInterfaceList: Collection<JSInterface>?) {
    // Turns off remote debugging of web contents for every WebView in the process, not only this
    // one.
    WebView.setWebContentsDebuggingEnabled(false)
    webView.clearFormData()
    webView.clearHistory()
    // Passing true also deletes cached files on disk, so each call starts with a cold cache.
    webView.clearCache(true)
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    val settingsWebView = webView.settings
    settingsWebView.saveFormData = false
    settingsWebView.javaScriptEnabled = true
    settingsWebView.domStorageEnabled = true
    webView.requestFocus(View.FOCUS_DOWN)
    settingsWebView.javaScriptCanOpenWindowsAutomatically = true
    settingsWebView.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    settingsWebView.setSupportMultipleWindows(true)
    settingsWebView.setGeolocationEnabled(true)
    settingsWebView.setGeolocationDatabasePath(webView.context.filesDir.path)

    // A null or empty url leaves the current page loaded, while settings and interfaces are still
    // applied.
    if (!url.isNullOrEmpty()) {
        Log.d("TAG", "loadUrlBinding 47: $url")
        webView.loadUrl(url)
    }
    javascriptInterfaceList?.forEach {
        webView.addJavascriptInterface(it.interfaceObject, it.name)
    }
}
