/*
 * Keeps a gateway page's state as data-binding observables, owns its web view and chrome clients,
 * and builds the gateway login address. The clients set loading and progress themselves and pass
 * every other event to webViewCallback. Callback fields such as filePathCallback hold answers the
 * page is still waiting for, so those answers outlive the fragment's view.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import config.GatewayUrls
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebViewCallback
import java.io.File
import resources.R

/**
 * State of a WebviewFragment's page, kept across its view re-creations. Its web view and chrome
 * clients hand each event on to webViewCallback.
 */
@Keep
open class WebViewModel(private val application: Application) : ViewModel() {
    val url = ObservableField<String>()
    /**
     * webViewClient sets this true when a page starts and false when it finishes; nothing else in
     * this class changes it.
     */
    val loading = ObservableBoolean()
    val loadingMessage = ObservableField<String>()
    val internet = ObservableBoolean(true)
    val progress = ObservableInt()

    /** Registered on the web view, each under its name, whenever a url is loaded. */
    val jsInterfaces = ArrayList<JSInterface>()
    /**
     * Null until assigned; every forward below goes through ?., so events that arrive while it is
     * null are dropped.
     */
    var webViewCallback: WebViewCallback? = null

    var retry = 0
    var timedOut = false
    /**
     * The web view expects this to be invoked once, with null when the user cancels; until then
     * the page cannot open another chooser.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var fileChooserParams: WebChromeClient.FileChooserParams? = null
    var downloadedFile: File? = null
    var cancelMessage: String? = null
    var geoLocationOrigin: String? = null
    var geoLocationPermissionCallback: GeolocationPermissions.Callback? = null

    private val requestErrors = listOf(
        WebViewClient.ERROR_UNSAFE_RESOURCE, WebViewClient.ERROR_TOO_MANY_REQUESTS,
        WebViewClient.ERROR_FILE_NOT_FOUND, WebViewClient.ERROR_FILE, WebViewClient.ERROR_BAD_URL,
        WebViewClient.ERROR_UNSUPPORTED_SCHEME, WebViewClient.ERROR_REDIRECT_LOOP,
        WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_AUTHENTICATION,
        WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME
    )
    /**
     * ERROR_UNKNOWN is in this list, and onReceivedError reports it when the error is missing, so
     * that case also gets the connection heading and icon.
     */
    private val connectionErrors = listOf(
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO,
        WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_UNKNOWN
    )

    /** The error view's heading and icon for each web view error code. */
    val errorHeadingTextMap: Map<Int, String> =
        requestErrors.associateWith { application.getString(R.string.error_heading_page) } +
                connectionErrors.associateWith { application.getString(R.string.error_heading_connection) }
    /**
     * The two lists share no code, so + never overwrites an entry, and a code in neither list
     * looks up as null. The headings are read from resources once, when the model is built.
     */
    val errorIconMap: Map<Int, Int> =
        requestErrors.associateWith { R.drawable.ic_error_page } + connectionErrors.associateWith { R.drawable.ic_error_connection }

    /**
     * One client per model, and it reads webViewCallback at each event, so a new callback needs no
     * new client.
     */
    val webViewClient = ObservableField<WebViewClient>(object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            loading.set(true)
            webViewCallback?.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            loading.set(false)
            webViewCallback?.onPageFinished(url)
        }

        // This overload reports failures of any resource, not only the main page, so failingUrl
        // can be the address of a script or an image.
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            webViewCallback?.onReceivedError(
                error?.errorCode ?: WebViewClient.ERROR_UNKNOWN,
                error?.description?.toString(),
                request?.url?.toString()
            )
        }

        // Runs on a background thread for every request, so the callback must not touch views.
        // Returning super's null lets the web view load the request itself.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            webViewCallback?.shouldInterceptRequest(request, null)
            return super.shouldInterceptRequest(view, request)
        }

        // HTTP errors reuse shouldInterceptRequest with the error response in place of null, so a
        // 404 on a script arrives with status code 404.
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            webViewCallback?.shouldInterceptRequest(request, errorResponse)
        }

        // Returning true tells the web view the app has handled the lost renderer, so the app
        // process is not killed; that WebView cannot be used again.
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            webViewCallback?.onRenderProcessGone(view, detail)
            return true
        }

        override fun onSafeBrowsingHit(
            view: WebView?, request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?
        ) {
            webViewCallback?.onSafeBrowsingHit(request, threatType, callback)
        }
    })

    val webChromeClient = ObservableField<WebChromeClient>(object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progress.set(newProgress)
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            webViewCallback?.onJsAlert()
            return super.onJsAlert(view, url, message, result)
        }

        // Without a callback the answer is false and the web view handles the dialog itself. A
        // callback that returns true must call confirm or cancel on result.
        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
            webViewCallback?.onJsConfirm(view, url, message, result) ?: false

        override fun onJsPrompt(
            view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?
        ): Boolean {
            webViewCallback?.onJsPrompt()
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        override fun onRequestFocus(view: WebView?) {
            webViewCallback?.onRequestFocus(view)
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            webViewCallback?.onGeolocationPermissionsShowPrompt(origin, callback)
        }

        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?
        ): Boolean {
            webViewCallback?.onShowFileChooser(filePathCallback, fileChooserParams)
            return true
        }

        // A link's address is known and opens outside; a window opened by script has none and
        // becomes a pop-up.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Returning true tells the web view the app takes over the new window, whether or not
            // a url was found.
            webViewCallback?.onCreateWindow(view?.hitTestResult?.extra?.let { Uri.parse(it) }, resultMsg)
            return true
        }

        override fun onCloseWindow(window: WebView?) {
            webViewCallback?.onCloseWindow()
        }
    })

    fun setCancelMessage(@StringRes resId: Int) {
        cancelMessage = application.getString(resId)
    }

    /**
     * The gateway's login page for this document and customer, on the environment's address, with
     * the token, service mode, logo, theme and additional data as query parameters.
     */
    fun getUrl(torvenorViewModel: TorvenorViewModel, context: Context): String {
        // Example: with SANDBOX, documentId D1, identifier U1, token T, mode OTP and no logo,
        // theme or extra data, this gives the sandbox address, then
        // gateway/login/D1/U1?token_id=T&service_mode=OTP&sdk_version= followed by aarVersion.
        val config = torvenorViewModel.config
        val base = if (config.environment == TorvenorEnvironment.PRODUCTION) GatewayUrls.primaryUrl()
        else GatewayUrls.secondaryUrl()
        // appendEncodedPath keeps the slash in gateway/login as a separator, while appendPath
        // encodes each id, so an id that holds a slash stays one segment.
        val builder = Uri.parse(base).buildUpon()
            .appendEncodedPath("gateway/login")
            .appendPath(torvenorViewModel.documentId)
            .appendPath(torvenorViewModel.identifier)
        torvenorViewModel.tokenId?.let { builder.appendQueryParameter("token_id", it) }
        builder.appendQueryParameter("service_mode", config.serviceMode.name)
        builder.appendQueryParameter("sdk_version", torvenorViewModel.aarVersion)
        config.logo?.let { builder.appendQueryParameter("logo", it) }
        config.theme?.let { theme ->
            val primary = theme.primaryColorHex.ifEmpty {
                if (theme.primaryColor > 0) torvenorViewModel.getColorObject(context, theme.primaryColor) else ""
            }
            val secondary = theme.secondaryColorHex.ifEmpty {
                if (theme.secondaryColor > 0) torvenorViewModel.getColorObject(context, theme.secondaryColor) else ""
            }
            mapOf(
                "primary_color" to primary, "secondary_color" to secondary, "font_family" to theme.fontFamily,
                "font_url" to theme.fontUrl, "font_format" to theme.fontFormat
            ).forEach { (key, value) -> if (value.isNotEmpty()) builder.appendQueryParameter(key, value) }
        }
        // Extra pairs come last as template text, so a null value is sent as null.
        // appendQueryParameter adds rather than replaces, so a repeated name appears twice.
        torvenorViewModel.additionalData?.forEach { (key, value) -> builder.appendQueryParameter("$key", "$value") }
        return builder.build().toString()
    }

    companion object {
        /**
         * APPLICATION_KEY comes from the owner's default creation extras, which activities and
         * fragments supply; without it the !! throws.
         */
        fun provideFactory(): ViewModelProvider.Factory = viewModelFactory {
            initializer { WebViewModel(this[APPLICATION_KEY]!!) }
        }
    }
}
