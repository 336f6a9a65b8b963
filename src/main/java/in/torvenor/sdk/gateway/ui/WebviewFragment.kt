/*
 * Shows a web page in a WebView and turns its events into screen state, with the URL, loading
 * flag, loading message, connectivity and progress held as observable fields of a WebViewModel
 * that is shared through the parent fragment. Property-change callbacks added in onCreate map each
 * field change onto views, and any change to the url field starts a new load. The WebViewCallback
 * overrides receive page, error and window events from the view model's clients. Page errors,
 * timeouts and lost connectivity all end in showWebViewError. Every reload path sets url to
 * "about:blank", and onPageStarted then swaps in the real URL from getUrl. Popups open in a second
 * WebView inside popupContainer, and data-URL downloads are written to the cache before the user
 * picks where to save them.
 */
package `in`.torvenor.sdk.gateway.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Message
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.coroutineScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.torvenor.sdk.gateway.binding.loadUrl
import `in`.torvenor.sdk.gateway.interfaces.GatewayEventListener
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import resources.R
import `in`.torvenor.sdk.gateway.binding.WebviewBinding
import config.GatewayUrls

@Keep
open class WebviewFragment : BaseFragment(R.layout.fragment_webview), WebViewCallback, DownloadListener {
    /**
     * Scoped to the activity. It supplies the theme colours and is passed to getUrl.
     */
    private val torvenorViewModel by activityViewModels<TorvenorViewModel>()
    /**
     * Scoped to the parent fragment, so state such as retry and downloadedFile outlives a
     * recreated view. requireParentFragment throws if this fragment is not nested inside another
     * fragment.
     */
    open val viewModel: WebViewModel by viewModels({ requireParentFragment() }) { WebViewModel.provideFactory() }

    /**
     * Stays null until onViewCreated binds the view. Every use is null-safe, so callbacks that
     * arrive before binding or after teardown do nothing.
     */
    var binding: WebviewBinding? = null

    /**
     * Both dialogs are kept in fields so that onDestroyView can cancel them.
     */
    private var webViewErrorDialog: AlertDialog? = null
    private var cancelDialog: AlertDialog? = null
    /**
     * The popup created by onCreateWindow. A back press destroys it.
     */
    var webViewPopup: WebView? = null

    /**
     * Only one timer runs at a time, because initialiseTimeOutObject cancels the previous timer
     * before it starts a new one.
     */
    internal var timeout: CountDownTimer? = null
    var onBackPressedCallback: OnBackPressedCallback? = null

    /**
     * Holds the pending delayed error display. It is replaced on every error, so several failures
     * within 2 s produce a single error screen.
     */
    private var pageLoadErrorJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The overlay starts visible with the default message until the first load reports
        // progress.
        viewModel.loading.set(true)
        viewModel.loadingMessage.set(getString(R.string.loading))
        // The view model's WebView clients forward their events to this fragment through this
        // reference.
        viewModel.webViewCallback = this
        // The callbacks are added here, once per fragment instance, rather than in onViewCreated,
        // which runs again for each view. onDestroy removes all five.
        viewModel.loading.addOnPropertyChangedCallback(progressChangeObservable)
        viewModel.url.addOnPropertyChangedCallback(loadUrlObservable)
        viewModel.loadingMessage.addOnPropertyChangedCallback(loadingMsgObservable)
        viewModel.internet.addOnPropertyChangedCallback(internetObservable)
        viewModel.progress.addOnPropertyChangedCallback(progressObservable)

        // Added before the first load, because loadUrl receives jsInterfaces. Each event from the
        // page is rebroadcast as an intent restricted to the host app's package, with the event in
        // the "data" extra.
        viewModel.jsInterfaces.add(JSInterface("androidGatewayEventListener", GatewayEventListener { gatewayEvent ->
            Intent().apply {
                action = "in.torvenor.sdk.gateway.event"
                `package` = activity?.packageName
                putExtra("data", gatewayEvent)
            }.also { activity?.sendBroadcast(it) }
        }))
        // Back presses are handled in priority order: an open popup is closed first; then the
        // cancel dialog is shown when the gateway's own page is displayed or there is no history;
        // otherwise the WebView goes back one page.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if ((binding?.popupContainer?.childCount ?: 0) > 0) {
                    binding?.popupContainer?.removeAllViews()
                    viewModel.loading.set(false)
                    // Setting progress to 100 makes progressObservable hide the bar and the
                    // overlay and cancel the timeout. The popup's loading may have left progress
                    // below 100.
                    viewModel.progress.set(100)
                    webViewPopup?.destroy()
                } else if (isTorvenorPage() || binding?.webView?.canGoBack() != true) {
                    showCancel()
                } else {
                    binding?.webView?.goBack()
                }
            }
        }

        // The callback is tied to this fragment's lifecycle. close disables it, after which back
        // presses reach the activity again.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)
        // Registered once per instance and unregistered in onDestroy.
        createInternetConnectivityObserver()
    }

    // region Overrides from BaseFragment
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = try {
        // Any exception while building the view becomes the update-WebView error dialog. Returning
        // null leaves the fragment without a view.
        getPersistentView(inflater, container, R.layout.fragment_webview)
    } catch (exception: Exception) {
        openDialogForError(R.string.error_title, R.string.webview_error, true)
        null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding, the first URL and the clients are set only for the first view. Setting url
        // fires loadUrlObservable, which starts the first load. The !! calls throw if the view
        // model has not created its clients.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            binding = WebviewBinding.bind(view)
            viewModel.url.set(viewModel.getUrl(torvenorViewModel, requireContext()))
            binding?.run {
                webView.webViewClient = viewModel.webViewClient.get()!!
                webView.webChromeClient = viewModel.webChromeClient.get()!!
            }
        }
        // These lines run for every view creation: they restore the current loading message and
        // reattach the listeners.
        binding?.loadingText?.text = viewModel.loadingMessage.get()
        initListeners()
    } // endregion

    // region WebViewCallback overrides
    override fun onJsAlert() {
    }

    /**
     * Returns false for every confirm request and never uses the result object.
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?) = false

    override fun onJsPrompt() {
    }

    override fun shouldInterceptRequest(
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
    }

    /**
     * Only the timer is stopped here. Hiding the overlay and the bar is left to
     * progressObservable.
     */
    override fun onPageFinished(url: String?) {
        timeout?.cancel()
    }

    override fun onRequestFocus(view: WebView?) {
    }

    /**
     * "about:blank" is the reload marker. ObservableField.set notifies only when the value
     * changes, so setting the marker and then the real URL always produces two changes and a fresh
     * load. Any other URL restarts the 40 s timeout.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (url == "about:blank") {
            viewModel.url.set(viewModel.getUrl(torvenorViewModel, requireContext()))
        } else {
            initialiseTimeOutObject()
        }
    }

    /**
     * Only failures under the primary or secondary gateway URL are handled; failed third-party
     * resources are ignored.
     */
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        // Pull-to-refresh is turned back on so the user can reload by hand.
        binding?.swipeRefresh?.isEnabled = true
        if (failingUrl != null && (failingUrl.startsWith(GatewayUrls.secondaryUrl()) || failingUrl.startsWith(
                GatewayUrls.primaryUrl()
            ))
        ) {
            if (failingUrl.contains("favicon")) return
            // The login page is retried while retry is 4 or less. If retry starts at 0, that
            // allows five retries, each of which stops loading, waits 2 s and reloads through the
            // marker.
            if (failingUrl.contains("gateway/login") && viewModel.retry <= 4) {
                viewModel.retry += 1
                lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    binding?.webView?.stopLoading()
                    delay(2000)
                    viewModel.url.set("about:blank")
                }
                // The WebView stays visible during the retry, so no error screen appears.
                binding?.webView?.visibility = View.VISIBLE
                return
            }
            // All other gateway failures show the error screen after 2 s. A newer failure replaces
            // the pending one.
            pageLoadErrorJob?.cancel()
            pageLoadErrorJob = lifecycle.coroutineScope.launch {
                delay(2000)
                showWebViewError(errorCode, description)
            }
        }
    }

    /**
     * RenderProcessGoneDetail exists from API 26. A real crash offers a WebView update. A renderer
     * stopped by the system offers a close button that reloads. Older versions always offer the
     * update.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (detail?.didCrash() == true) {
                openDialogForError(R.string.error_title, R.string.render_crash, true)
            } else {
                openDialogForError(R.string.error_title, R.string.render_error, false)
            }
        } else {
            openDialogForError(R.string.error_title, R.string.render_error_webview, true)
        }
    }

    /**
     * Only the threat type is printed; safeBrowsingResponse is left unanswered.
     */
    override fun onSafeBrowsingHit(
        request: WebResourceRequest?,
        threatType: Int,
        safeBrowsingResponse: SafeBrowsingResponse?
    ) {
        println("threatType = $threatType")
    }

    /**
     * Every geolocation request is denied, and retain is false, so the denial is not remembered.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        callback?.invoke(origin, false, false)
    }

    /**
     * The callback and params are kept in the view model so that fileChooserActivity can answer
     * after the picker returns.
     */
    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        viewModel.filePathCallback = filePathCallback
        viewModel.fileChooserParams = fileChooserParams
        fileChooserActivity.launch(fileChooserParams?.createIntent())
    }

    /**
     * A known URL is handed to another app and no popup is made. The popup branch runs when url is
     * null or when starting the activity threw.
     */
    override fun onCreateWindow(url: Uri?, resultMsg: Message?) {
        if (url != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = url
                startActivity(intent)
                return
            } catch (e: Exception) {
            }
        }
        // The message check reads url.toString(), which is "null" for a null url and so selects
        // loading_popup.
        if (resultMsg != null) {
            viewModel.loadingMessage.set(
                getString(
                    if (url.toString().contains("npci")) R.string.npci_loading
                    else R.string.loading_popup
                )
            )
            viewModel.loading.set(true)
            viewModel.progress.set(0)
            binding?.popupContainer?.removeAllViews()
            // The popup can run scripts but cannot open further windows of its own.
            webViewPopup = WebView(requireContext()).apply {
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.setSupportMultipleWindows(false)
                settings.useWideViewPort = false
                // When the popup's page finishes, the overlay is cleared. Its progress feeds the
                // same observable as the main page, so the same bar shows it.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        viewModel.loading.set(false)
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        viewModel.progress.set(newProgress)
                    }
                }
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            binding?.popupContainer?.addView(webViewPopup)
            (resultMsg.obj as WebView.WebViewTransport).webView = webViewPopup
            resultMsg.sendToTarget()

        }
    }

    /**
     * Removes the popup view and clears loading. webViewPopup is not destroyed here.
     */
    override fun onCloseWindow() {
        binding?.popupContainer?.removeAllViews()
        viewModel.loading.set(false)
    } // endregion

    /**
     * Only base64 data URLs for PDF or plain text are saved. For example,
     * "data:text/plain;base64,AAAA" splits into ["", "AAAA"], and res[1] is decoded. Any other URL
     * leaves res empty, so res[1] throws, the catch prints the trace, and nothing is saved.
     */
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        url?.let {
            var res: Array<String> = arrayOf()
            if (it.contains("data:application/pdf;base64,"))
                res = it.split("data:application/pdf;base64,").toTypedArray()
            else if (it.contains("data:text/plain;base64,"))
                res = it.split("data:text/plain;base64,").toTypedArray()
            try {
                val inputStream: InputStream = ByteArrayInputStream(Base64.decode(res[1], Base64.DEFAULT))
                // The name prefix looks like "FILE_05_03_2024_". createTempFile appends a unique
                // part and, with an empty suffix, no extension, so downloads on the same day do
                // not overwrite each other.
                val fileName =
                    "FILE_" + SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH).format(Date()) + "_"
                // Files are stored in a "torvenor" folder under the activity's cache directory,
                // which is created on first use.
                val file = File(requireActivity().cacheDir.path + File.separator + "torvenor")
                if (!file.exists()) {
                    file.mkdir()
                }
                val newFile = File.createTempFile(fileName, "", file)
                val fos = FileOutputStream(newFile.path)
                fos.write(inputStream.readBytes())
                fos.close()
                inputStream.close()
                // Kept in the view model so that fileSaveActivityLauncher can copy the bytes once
                // a location is chosen.
                viewModel.downloadedFile = newFile

                onFileDownload(newFile, mimetype)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens the system "create document" picker with the cached file's name as the suggested title
     * and its MIME type. The initial-folder hint is added only on API 26 and later.
     */
    override fun onFileDownload(file: File, mimetype: String?) {
        Toast.makeText(
            requireContext(),
            getString(R.string.file_downloaded),
            Toast.LENGTH_SHORT
        ).show()

        val saveFile = Intent(Intent.ACTION_CREATE_DOCUMENT)
        saveFile.addCategory(Intent.CATEGORY_OPENABLE)
        saveFile.type = mimetype
        saveFile.putExtra(Intent.EXTRA_TITLE, file.name)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            saveFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"))
        }
        fileSaveActivityLauncher.launch(saveFile)

    }

    /**
     * Matches networks that have internet on Wi-Fi, cellular, Ethernet or VPN. With no context, no
     * callback is registered.
     */
    private fun createInternetConnectivityObserver() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
    }

    /**
     * Registered when the fragment is constructed, since registerForActivityResult must be called
     * before the fragment starts. Only a single returned Uri counts; otherwise the callback
     * receives an empty array, so the page's request is always answered.
     */
    private val fileChooserActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data?.data != null) {
                val res =
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                viewModel.filePathCallback?.onReceiveValue(res)
            } else {
                viewModel.filePathCallback?.onReceiveValue(arrayOf())
            }
        }

    /**
     * The cached download is copied to the chosen document only when the user confirmed. A
     * cancelled picker leaves the file in the cache.
     */
    var fileSaveActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && viewModel.downloadedFile != null)
                try {
                    result.data?.data?.let { uri ->
                        requireContext().contentResolver.openOutputStream(uri)?.use {
                            it.write(viewModel.downloadedFile!!.readBytes())
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

        }


    /**
     * The connectivity callbacks run off the main thread, so each one posts its view changes
     * through the lifecycle scope.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                // Enable things
                if (binding?.errorInclude?.errorView?.visibility == View.VISIBLE) {
                    // retry loading by triggering the url observable and hiding the error view
                    viewModel.url.set("about:blank")
                    binding?.webView?.visibility = View.VISIBLE
                    binding?.errorInclude?.errorView?.visibility = View.GONE
                }
                viewModel.internet.set(true)
                binding?.swipeRefresh?.isEnabled = binding?.popupContainer == null || binding?.popupContainer?.childCount == 0
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
        }

        // Waits 2 s and then checks again, so a switch to another network does not raise an error.
        // The disconnected error is shown only mid-load, and only if no error screen is up yet.
        override fun onLost(network: Network) {
            super.onLost(network)
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                delay(2000)
                if (!isConnected()) {
                    // Disable things
                    viewModel.internet.set(false)
                    binding?.swipeRefresh?.isRefreshing = false
                    if (viewModel.loading.get() && binding?.errorInclude?.errorView?.visibility == View.GONE) { // <-- 'gone' here means error view not rendered
                        showWebViewError(
                            WebViewClient.ERROR_HOST_LOOKUP,
                            "net::ERR_INTERNET_DISCONNECTED"
                        )
                    }
                    binding?.swipeRefresh?.isEnabled = false
                }
            }
        }
    }

    // region Listeners
    private fun initListeners() {
        // The backpressed handling is done instead by initializing "onBackPressedCallback" onCreate

        binding?.webView?.setDownloadListener(this)
        binding?.run {
            swipeRefresh.setOnRefreshListener { viewModel.url.set("about:blank") }
            errorInclude.retryButton.setOnClickListener { viewModel.url.set("about:blank") }
        }
    }

    /**
     * Toggles the full loading overlay. Every observable here posts to the main thread, so the
     * fields may be set from any thread.
     */
    private val progressChangeObservable = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                val isLoading = (sender as ObservableBoolean).get()
                binding?.loadingView?.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Every url change starts a load, including the marker and its swap back.
     */
    private val loadUrlObservable = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            loadWebviewWithGivenUrl()
        }
    }

    private val loadingMsgObservable = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // The message is read before posting, so the text shown is the value at the time of
            // the change.
            val msg = (sender as ObservableField<*>).get() as String
            lifecycle.coroutineScope.launch(Dispatchers.Main) { binding?.loadingText?.text = msg }
        }
    }

    /**
     * The status banner appears only while offline, with the offline text and colour.
     */
    private val internetObservable = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                val isConnected = (sender as ObservableBoolean).get()
                binding?.run {
                    internetStatusText.text = getString(
                        if (isConnected) R.string.internet_connected else R.string.internet_disconnected
                    )
                    internetStatusBanner.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (isConnected) R.color.color_online else R.color.color_offline
                        )
                    )
                    internetStatusBanner.visibility = if (isConnected) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * At 100, refreshing stops, pull-to-refresh is disabled, the overlay and its text are cleared
     * and the timer is cancelled. Below 100, the overlay shows only on gateway pages.
     */
    private val progressObservable = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            val progress = (sender as ObservableInt).get()
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                binding?.run {
                    progressBar.progress = progress
                    progressBar.visibility = if (progress < 100) View.VISIBLE else View.GONE
                    if (progress >= 100) {
                        swipeRefresh.isRefreshing = false
                        swipeRefresh.isEnabled = false
                        loadingView.visibility = View.GONE
                        loadingText.text = ""
                    } else {
                        loadingView.visibility = if (isTorvenorPage()) View.VISIBLE else View.GONE
                    }
                }
                if (progress >= 100) {
                    timeout?.cancel()
                }
            }
        }
    }

    // endregion

    // region Private functions

    private fun initialiseTimeOutObject() {
        timeout?.cancel()
        timeout = object : CountDownTimer(40000, 10000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                binding?.swipeRefresh?.isEnabled = true
                binding?.webView?.stopLoading()
                showWebViewError(WebViewClient.ERROR_TIMEOUT, "net::ERR_CONNECTION_TIMED_OUT")
            }
        }.start()
    }

    /**
     * Returns true when no ConnectivityManager is available, for example after the fragment is
     * detached, so onLost shows no error then. API 23 and later check the active network's
     * capabilities; older versions use activeNetworkInfo.
     */
    internal fun isConnected(): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return true

        val isOnline: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            networkCapabilities != null &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        }

        return isOnline
    }

    /**
     * A plain prefix match of the WebView's current URL against either gateway URL. It is false
     * before any page loads.
     */
    internal fun isTorvenorPage(): Boolean {
        val url = binding?.webView?.url
        return url != null && (url.startsWith(GatewayUrls.primaryUrl()) || (url.startsWith(
            GatewayUrls.secondaryUrl()
        )))
    }

    /**
     * The timer and the swipe state are set at once. The view changes and the load itself are
     * posted to the main thread. The error screen is hidden and the JS interfaces are passed along
     * with every load.
     */
    private fun loadWebviewWithGivenUrl() {
        initialiseTimeOutObject()
        binding?.swipeRefresh?.isEnabled = false
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel.timedOut = false
            binding?.errorInclude?.errorView?.visibility = View.GONE
            val url = viewModel.url.get()
            Log.d(TAG, "loadWebviewWithGivenUrl: $url")
            binding?.webView?.visibility = View.VISIBLE
            binding?.loadingView?.visibility = View.VISIBLE
            binding?.webView?.let { loadUrl(it, url, viewModel.jsInterfaces) }
        }
    }

    /**
     * The dialog cannot be dismissed. Its one button either opens the WebView store listing and
     * then calls close with 1003 and the message text, or reloads through the marker.
     */
    @Suppress("SameParameterValue")
    private fun openDialogForError(title: Int, message: Int, showUpdateWebView: Boolean) {
        webViewErrorDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setIcon(R.drawable.torvenor_logo)
            .setPositiveButton(
                if (showUpdateWebView) R.string.update_webview else R.string.close_button
            ) { _, _ ->
                if (showUpdateWebView) {
                    openPlayStore("com.google.android.webview")
                    val descriptionString = getString(message)
                    close(
                        1003,
                        descriptionString,
                        1003,
                        viewModel.getUrl(torvenorViewModel, requireContext())
                    )
                } else {
                    viewModel.url.set("about:blank")
                }
            }.show()
    }

    /**
     * Tries the store app's market link first and falls back to the web listing when no app
     * handles it. The fallback is not caught.
     */
    @Suppress("SameParameterValue")
    private fun openPlayStore(packageName: String) {
        try {
            val appPackage = "market://details?id=$packageName"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appPackage)))
        } catch (anfe: ActivityNotFoundException) {
            val appPackage = "https://play.google.com/store/apps/details?id=$packageName"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appPackage)))
        }
    }

    /**
     * The positive button only dismisses the dialog. The negative button calls close with -1000
     * and the user-cancel text.
     */
    private fun showCancel() {
        cancelDialog = MaterialAlertDialogBuilder(requireContext())
            .setMessage(viewModel.cancelMessage)
            .setPositiveButton(R.string.cancel_dismiss) { _, _ -> }
            .setNegativeButton(
                R.string.cancel_confirm
            ) { _, _ ->
                val descriptionString = resources.getString(R.string.user_cancel)
                close(
                    -1000,
                    descriptionString,
                    -1000,
                    viewModel.getUrl(torvenorViewModel, requireContext())
                )
            }.show()
    }

    /**
     * Posted to the main thread. It hides the page, overlay and bar and shows the error view with
     * the description minus "net::", for example "ERR_INTERNET_DISCONNECTED". The heading and icon
     * come from maps keyed by errorCode: a missing heading entry clears the text, and a missing
     * icon keeps the previous one.
     */
    internal fun showWebViewError(errorCode: Int, description: String?) {
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            binding?.swipeRefresh?.isRefreshing = false
            binding?.webView?.visibility = View.GONE
            binding?.loadingView?.visibility = View.GONE
            binding?.progressBar?.visibility = View.GONE
            binding?.errorInclude?.errorView?.visibility = View.VISIBLE
            binding?.errorInclude?.errorMessage?.text = description?.replace("net::", "")
            binding?.errorInclude?.errorHeading?.text = viewModel.errorHeadingTextMap[errorCode]
            viewModel.errorIconMap[errorCode]?.let {
                binding?.errorInclude?.errorIcon?.setImageDrawable(ContextCompat.getDrawable(requireContext(), it))
            }
            // Codes outside both groups leave whatever detail text was shown before.
            when (errorCode) {
                WebViewClient.ERROR_UNSAFE_RESOURCE, WebViewClient.ERROR_TOO_MANY_REQUESTS,
                WebViewClient.ERROR_FILE_NOT_FOUND, WebViewClient.ERROR_FILE, WebViewClient.ERROR_BAD_URL,
                WebViewClient.ERROR_UNSUPPORTED_SCHEME, WebViewClient.ERROR_REDIRECT_LOOP,
                WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_AUTHENTICATION,
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME ->
                    binding?.errorInclude?.errorDetail?.text = "Please check your internet connection and try again"
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO,
                WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_UNKNOWN ->
                    binding?.errorInclude?.errorDetail?.text = "Try\n   1. Please check your internet connectivity.\n   2. Turn on/off airplane mode.\n   3. Reload the page and try again."
            }
            // Loading is stopped so that no later progress hides the error screen.
            timeout?.cancel()
            binding?.webView?.stopLoading()
            // The theme colour resource is applied when its id is positive. A non-empty hex colour
            // is applied after it and so takes precedence.
            if ((torvenorViewModel.config.theme?.primaryColor ?: 0) > 0) {
                val colorStateList =
                    ContextCompat.getColorStateList(requireContext(), torvenorViewModel.config.theme?.primaryColor!!)
                binding?.errorInclude?.retryButton?.let {
                    ViewCompat.setBackgroundTintList(it, colorStateList)
                }
            }
            if (!TextUtils.isEmpty(torvenorViewModel.config.theme?.primaryColorHex)) {
                val colorStateList =
                    ColorStateList.valueOf(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex))
                binding?.errorInclude?.retryButton?.let {
                    ViewCompat.setBackgroundTintList(it, colorStateList)
                }
            }
        }
    }

    // endregion

    // region Overrides

    override fun onDestroyView() {
        webViewErrorDialog?.cancel()
        cancelDialog?.cancel()
        super.onDestroyView()
    }

    /**
     * Undoes everything onCreate and onViewCreated set up: the timer, the WebView, the five
     * property callbacks and the network callback.
     */
    override fun onDestroy() {
        timeout?.cancel()
        binding?.webView?.stopLoading()
        binding?.webView?.destroy()
        viewModel.loading.removeOnPropertyChangedCallback(progressChangeObservable)
        viewModel.url.removeOnPropertyChangedCallback(loadUrlObservable)
        viewModel.loadingMessage.removeOnPropertyChangedCallback(loadingMsgObservable)
        viewModel.internet.removeOnPropertyChangedCallback(internetObservable)
        viewModel.progress.removeOnPropertyChangedCallback(progressObservable)
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    /**
     * This implementation only disables back handling. Overrides must call it if they want back
     * presses to leave the fragment.
     */
    open fun close(code: Int, message: String, errorCode: Int, failingUrl: String?) {
        onBackPressedCallback?.isEnabled = false
    }


    /**
     * The pause and resume calls are forwarded so the WebView follows the fragment's lifecycle.
     */
    override fun onPause() {
        binding?.webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding?.webView?.onResume()
    }

    // endregion

    companion object {
        /**
         * The tag used for the load log in loadWebviewWithGivenUrl.
         */
        private val TAG = WebviewFragment::class.simpleName
    }
}
