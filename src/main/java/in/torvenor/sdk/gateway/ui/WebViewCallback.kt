/*
 * Each method matches a WebViewClient or WebChromeClient event, some cut down to the arguments the
 * handler needs. Only onJsConfirm's result goes back to the web view; WebViewModel fixes the other
 * return values itself.
 */
package `in`.torvenor.sdk.gateway.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.File

/**
 * The web view and chrome client events that WebViewModel's clients hand on to the fragment.
 */
interface WebViewCallback {
    fun onJsAlert()
    /**
     * Its result is the web view's answer: true means the implementer will call confirm or cancel
     * on result.
     */
    fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean
    fun onJsPrompt()
    /**
     * Called for every request with a null response, and again with the response when it is an
     * HTTP error.
     */
    fun shouldInterceptRequest(request: WebResourceRequest?, errorResponse: WebResourceResponse?)
    fun onPageFinished(url: String?)
    fun onRequestFocus(view: WebView?)
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    /**
     * errorCode is a WebViewClient ERROR_ constant.
     */
    fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?)
    fun onSafeBrowsingHit(request: WebResourceRequest?, threatType: Int, safeBrowsingResponse: SafeBrowsingResponse?)
    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?)
    fun onCreateWindow(url: Uri?, resultMsg: Message?)
    fun onCloseWindow()
    fun onFileDownload(file: File, mimetype: String?)
}
