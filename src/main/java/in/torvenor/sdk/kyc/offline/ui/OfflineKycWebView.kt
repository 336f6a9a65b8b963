/*
 * Drives the offline eKYC flow of the base site inside the inherited WebView fragment. It injects
 * JavaScript that clicks buttons, focuses inputs and attaches keyup and MutationObserver
 * listeners, and the page reports back by calling this object's @JavascriptInterface methods under
 * the name "UIDAIListener". Page loads, intercepted requests and those bridge calls move shared
 * state in an activity-scoped OfflineKycViewModel, whose screen value switches among AADHAAR, OTP
 * and SHARE_CODE, while native screens call in through OfflineKycCallbacks. Most steps are timed
 * polling coroutines kept in Job fields, so a restart or a bridge call that proves the page
 * answered can cancel them. Failures funnel into restartFromBeginning, and the outcome leaves
 * through sendResult as an "offline_ekyc_result" fragment result.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import viewmodel.OfflineKycViewModel
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import okyc.OfflineKycCallbacks
import okyc.OfflineKycFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import resources.R
import java.io.ByteArrayInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class OfflineKycWebView : WebviewFragment(), OfflineKycCallbacks {

    /**
     * Scoped to the activity, so the native input screens and this fragment read and write the
     * same captcha, OTP, share code and screen values; NewInstanceFactory needs a no-argument
     * constructor.
     */
    private val offlineKycViewModel: OfflineKycViewModel by activityViewModels {
        ViewModelProvider.NewInstanceFactory()
    }

    /**
     * Each Job field holds the running instance of one delayed or polling task so that it can be
     * cancelled, either before the task is started again or by a bridge callback showing the step
     * is done.
     */
    private var loginJob: Job? = null
    private var messageObserverJob: Job? = null
    private var otpObserverJob: Job? = null
    var shareCodeJob: Job? = null
    private var downloadTimeoutJob: Job? = null
    private var aadhaarFocusJob: Job? = null
    private var captchaJob: Job? = null
    private var offlineKycJob: Job? = null
    private var captchaListenerJob: Job? = null
    private var restartJob: Job? = null
    private var reloadJob: Job? = null
    /**
     * Counts WebView load errors and restarts together; it is private and never reset here, so at
     * most three restarts happen over the fragment's life before restartFromBeginning gives up
     * with failureClose.
     */
    private var failureCount = 0

    /**
     * The first load and every restart begin from this site root.
     */
    private fun getBaseUrl(): String {
        return "https://myaadhaar.uidai.gov.in"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadingMessage.value = getString(R.string.okyc_loading_message)
        // Registers the fragment as the JavaScript object named UIDAIListener before the URL is
        // set in onViewCreated, so every injected script can call back into it.
        viewModel.jsInterfaces.add(JSInterface("UIDAIListener", this))
        offlineKycViewModel.setCallbacks(this)
        viewModel.setCancelMessage(R.string.okyc_cancel_message)
    }

    override fun onCreateWindow(uri: Uri?, message: Message?) {
        super.onCreateWindow(uri, message)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.url.value = getBaseUrl()
        // Starts the reload watchdog alongside the first load; if no page finishes within 10 s,
        // the WebView is reloaded.
        waitForComplitionAndReload()
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        if (url == null)
            return
        // Any finished page stops the reload watchdog, whichever branch follows.
        reloadJob?.cancel()

        // The redirect test must come before the plain host test, because redirect URLs also
        // contain the host and would otherwise start login clicking.
        if (url.contains("myaadhaar.uidai.gov.in/auth/redirect")) {
            clickOfflineKyc()

        } else if (url.contains("myaadhaar.uidai.gov.in")) {
            loginJob?.cancel()
            // Replaces any running login clicker on each base-host page; clickLogin ends in a
            // restart unless loginJob is cancelled within about 20 s.
            loginJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                clickLogin()
            }
        } else if (url.contains("failed", true) || url.contains(
                "invalidsession",
                true
            )
        ) {
            // Only reached for URLs off the base host, because base-host URLs are taken by the
            // branches above.
            restartFromBeginning()
        } else if (url.contains("tathya.uidai.gov.in")) {
            if (url.contains("/access/login")) {
                // On the other host's login page, polls for 20 s to attach the error-message
                // observer.
                messageObserverJob = lifecycleScope.launch(Dispatchers.Main) {
                    addMessageChangeObserver(20)
                }
            }
            loginJob?.cancel()
        }
        // Two seconds after every page finish, a body whose HTML is missing or shorter than 500
        // characters counts as a failed load and is reported through onHTMLError.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(2000)
            // The window.onload = (function(){...})() form runs the function at once and assigns
            // its undefined result to window.onload, so the check does not wait for a later load
            // event.
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var htmlBody = document.body.innerHTML;" +
                        "if(!htmlBody || htmlBody.length < 500){" +
                        "UIDAIListener.onHTMLError()" +
                        "};" +
                        "}) ();"
            )
        }
    }

    /**
     * For example, starting from zero, a first error raises failureCount to 1 and its delayed
     * restart raises it to 2; a second error makes 3 and its restart makes 4, which sends failure.
     */
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        Log.e(
            "OkycSdk",
            "onReceivedError_UIDAI " + errorCode + " " + description + " " + failingUrl
        )
        failureCount++
        if (failureCount <= 3) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(4000)
                restartFromBeginning()
            }
        } else {
            super.onReceivedError(errorCode, description, failingUrl)
        }
    }

    @JavascriptInterface
    fun onHTMLError() {
        restartFromBeginning()
    }

    @JavascriptInterface
    fun buttonClicked(button: String) {
        when (button) {
            "login" -> {
                // After login, loginJob is cancelled and the watchdog is re-armed, so a next page
                // that never finishes still triggers reloads.
                offlineKycViewModel.isLoggedIn.value = true
                loginJob?.cancel()
                waitForComplitionAndReload()
            }

            "offline ekyc" -> {
                offlineKycJob?.cancel()
                offlineKycViewModel.isOfflineKycSelected.value = false
                lifecycle.coroutineScope.launch(Dispatchers.Main) {

                    offlineKycViewModel.screen.value = OkycScreen.SHARE_CODE

                    shareCodeJob?.cancel()
                    shareCodeJob = lifecycleScope.launch(Dispatchers.Main) {
                        // Focus and listener setup run in shareCodeJob, which shareCode cancels
                        // once the listener's first call arrives.
                        callFocusShareCode()
                        attachShareCodeListener()
                    }
                }
            }
        }
    }

    /**
     * After 200 ms, focuses the WebView and the Aadhaar input, marking it numeric so the soft
     * keyboard offers digits. Both element paths are resolved before the try, so the second path
     * is used only when calls on the first element throw.
     */
    private fun callFocusAadhaarCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.run {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
                loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByClassName('form-section__text-field--inner-div')[0].firstChild.childNodes[1];var newReadingInputBox = document.getElementsByClassName('form-section__text-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];try {if(inputElement) {inputElement.setAttribute('pattern', '[0-9]*');inputElement.setAttribute('inputmode', 'numeric');inputElement.focus();inputElement.click();}} catch(error) {if(newReadingInputBox) {newReadingInputBox.setAttribute('pattern', '[0-9]*');newReadingInputBox.setAttribute('inputmode', 'numeric');newReadingInputBox.focus();newReadingInputBox.click();}}})();")
            }
        }
    }

    /**
     * Focuses the captcha input and selects its current text, so typing replaces the old answer.
     */
    private fun callFocusCaptchaCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.run {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
                loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByClassName('form-section__captcha-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];if(!inputElement) return;inputElement.focus();inputElement.setSelectionRange(0, inputElement.value.length);inputElement.click();}) ();")
            }
        }
    }

    /**
     * Focuses the input named otp and marks it numeric.
     */
    private fun callFocusOtpCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.run {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
                loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByName('otp')[0];if(inputElement) {inputElement.setAttribute('pattern', '[0-9]*');inputElement.setAttribute('inputmode', 'numeric');inputElement.focus();inputElement.click();}})();")
            }
        }
    }

    /**
     * Focuses the input named shareCode and marks it numeric; the script returns quietly when the
     * field is not on the page yet.
     */
    private fun callFocusShareCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.run {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
                loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByName('shareCode')[0];if(!inputElement) return;inputElement.setAttribute('pattern','[0-9]*');inputElement.setAttribute('inputmode','numeric');inputElement.focus();inputElement.click();}) ();")
            }
        }
    }

    /**
     * Clicks the first element with the login button class every 2 s for ten passes; reaching the
     * restart takes about 20 s, so this runs to the end only when nothing cancels loginJob first.
     */
    private suspend fun clickLogin() {
        for (i in 0..9) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:" +
                        "(function(){" +
                        "var submitBtn = document.getElementsByClassName('button_btn__HeAxz')[0];" +
                        "if(submitBtn){submitBtn.click();}" +
                        "})();"
            )
        }
        restartFromBeginning()
    }

    /**
     * Every 2 s for ten passes, searches the service cards for one whose HTML contains offline
     * ekyc, reports it through buttonClicked and clicks it; after about 20 s without that report,
     * the flow restarts.
     */
    private fun clickOfflineKyc() {
        offlineKycJob?.cancel()
        offlineKycJob = lifecycleScope.launch(Dispatchers.Main) {
            for (i in 0..9) {
                delay(2000)
                binding?.webView?.loadUrl(
                    "javascript:window.onload = (function(){" +
                            "var cards = document.querySelectorAll('.service-card');" +
                            "if(!cards) return; " +
                            "for(let i = 0; i < cards.length; i++){" +
                            "if(cards[i].innerHTML.toLowerCase().includes('offline ekyc')){" +
                            "UIDAIListener.buttonClicked('offline ekyc');" +
                            "cards[i].click();" +
                            "break;" +
                            "}" +
                            "}" +
                            "}) ();"
                )
            }
            restartFromBeginning()
        }
    }

    /**
     * Watchdog: three times, 10 s apart, clears the cache and reloads; if still running after
     * about 30 s, it sends failure. onPageFinished, restarts, login and setOtp cancel and re-arm
     * it.
     */
    private fun waitForComplitionAndReload() {
        reloadJob?.cancel()
        reloadJob = lifecycleScope.launch {
            for (i in 0 until 3) {
                delay(10000)
                binding?.webView?.clearCache(true)
                binding?.webView?.reload()
            }
            failureClose()
        }
    }

    /**
     * Expects the download URL to be a data URL with base64 PDF or plain text.
     */
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        url?.let {
            // Without the PDF prefix, the text prefix is assumed; a URL with neither splits into
            // one element, so index 1 throws and the catch sends failure.
            val splitFileType =
                if (it.contains("data:application/pdf;base64,")) it.split("data:application/pdf;base64,")
                    .toTypedArray() else it.split("data:text/plain;base64,").toTypedArray()
            try {
                // Decodes the base64 part, copies it into a file from OfflineKycFiles and returns
                // that file's Uri with code 1001.
                val inputStream = ByteArrayInputStream(Base64.decode(splitFileType[1], Base64.DEFAULT))
                val file = OfflineKycFiles.createFile(context)
                OfflineKycFiles.copy(inputStream, file)
                inputStream.close()
                val uri = file.toUri()
                sendResult(1001, "Success", uri)

            } catch (_: Exception) {
                failureClose()
            }
        } ?: restartFromBeginning()
    }

    private fun sendResult(code: Int, message: String, aadhaarXml: Uri?) {
        // Disables the back-press callback before posting, so back no longer reaches it once a
        // result is sent.
        onBackPressedCallback?.isEnabled = false
        val result = bundleOf(
            "response_code" to code,
            "message" to message,
            "share_code" to offlineKycViewModel.shareCode.value,
            "aadhaar_xml" to aadhaarXml
        )
        requireActivity().supportFragmentManager.setFragmentResult(
            "offline_ekyc_result",
            result
        )
    }

    /**
     * Sends code 1002 with no file Uri; posting through a Main coroutine lets watchdogs and bridge
     * callbacks call it.
     */
    private fun failureClose() {
        lifecycleScope.launch(Dispatchers.Main) {
            sendResult(1002, "Offline eKyc Failure", null)
        }
    }

    override fun onAadhaarRequired() {
        // An active captchaJob means readCaptcha is still polling, so a second refresh is not
        // requested.
        if (captchaJob?.isActive == true) {
            return
        }
        reLoadCaptcha()

    }

    /**
     * Used for an invalid OTP: clears the captcha and returns to the input fragment on the Aadhaar
     * screen, so the user enters a new captcha.
     */
    private fun onFailure() {
        offlineKycViewModel.captchaCode.value = ""
        offlineKycViewModel.captchaImage.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            findNavController().popBackStack(R.id.okycInputFragment, false)
            offlineKycViewModel.screen.value = OkycScreen.AADHAAR
        }
    }

    /**
     * Asks the page for the captcha image src every 2 s for ten passes; setCaptcha cancels
     * captchaJob once it gets a JPEG data URL, which ends this loop. Without one after about 20 s,
     * the flow restarts.
     */
    private suspend fun readCaptcha() {
        for (i in 0 until 10) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var captchaBlock = document.getElementsByClassName('form-section__captcha-box')[0].childNodes[0];" +
                        "if(captchaBlock){" +
                        "UIDAIListener.setCaptcha(captchaBlock.firstChild.getAttribute('src'));" +
                        "}" +
                        "}) ();"
            )
            // Passes 4 and 8 fall about 10 s and 18 s in and also request a fresh captcha.
            if (i == 4 || i == 8) {
                reLoadCaptcha()
            }
        }
        restartFromBeginning()
    }

    @JavascriptInterface
    fun setCaptcha(captcha: String?) {

        offlineKycViewModel.errorMessage.value = ""
        // Only a src holding the JPEG base64 marker is used; any other value leaves everything but
        // the cleared error message unchanged.
        val data = captcha?.split("data:image/jpeg;base64,")
        if (data != null && data.size > 1) {
            captchaJob?.cancel()
            val bytes = Base64.decode(data[1], Base64.DEFAULT)
            val imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            offlineKycViewModel.captchaImage.value = imageBitmap

            // When captchaRefreshed is true, the typed answer is cleared so it is not sent with
            // the new image.
            if (offlineKycViewModel.captchaRefreshed.value) {
                offlineKycViewModel.captchaCode.value = ""
            }
            offlineKycViewModel.captchaRefreshed.value = false
        }
    }

    /**
     * Clears the native image, blanks the page image src so the next read does not return the old
     * picture, and clicks the last child of the captcha box to get a new one.
     */
    fun reLoadCaptcha() {
        offlineKycViewModel.captchaImage.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var captchaBlock = document.getElementsByClassName('form-section__captcha-box')[0].childNodes[0]; " +
                        "var retryButton = document.getElementsByClassName('form-section__captcha-box')[0];" +
                        "if(!captchaBlock) return;" +
                        "captchaBlock.firstChild.src = ''; " +
                        "retryButton.lastChild.click();" +
                        "}) ();"
            )
        }
    }

    /**
     * Every call counts toward failureCount; the fourth call overall, counting load errors, sends
     * failure instead of restarting.
     */
    private fun restartFromBeginning() {
        failureCount++
        if (failureCount > 3) {
            failureClose()
            return
        }
        if (offlineKycViewModel.screen.value != OkycScreen.AADHAAR) {
            offlineKycViewModel.screen.value = OkycScreen.AADHAAR
        }
        // Clears native inputs and shows the restart message before the WebView is reset.
        offlineKycViewModel.captchaCode.value = ""
        offlineKycViewModel.otpCode.value = ""
        offlineKycViewModel.captchaImage.value = null

        offlineKycViewModel.errorMessage.value =
            getString(R.string.okyc_restart_message)

        restartJob?.cancel()
        restartJob = lifecycleScope.launch(Dispatchers.Main) {

            offlineKycViewModel.isLoggedIn.value = false
            // Clears cache, history and form data and stops loading, so the new load starts
            // without the previous session's page state.
            binding?.webView?.clearCache(true)
            binding?.webView?.clearHistory()
            binding?.webView?.clearFormData()
            binding?.webView?.stopLoading()
            // Setting null first makes the base URL a new value even when it is already current.
            viewModel.url.value = null
            viewModel.url.value = getBaseUrl()
            waitForComplitionAndReload()
        }
    }

    /**
     * After 1 s, clicks the first child of the first form button and starts polling for the OTP
     * notice.
     */
    override fun setAadhaarCaptcha(aadhaarNumber: String?, captcha: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            binding?.webView?.loadUrl(
                "javascript:" +
                        "(function(){" +
                        "var submitBtn = document.getElementsByClassName('form-section__button')[0].firstChild;" +
                        "if(submitBtn){submitBtn.click();}" +
                        "})();"
            )
        }
        otpObserverJob = lifecycleScope.launch(Dispatchers.Main) {
            addOtpMessageChangeObserver()
        }
    }

    @JavascriptInterface
    fun aadhaarNumber(aadhaarNumber: String?) {
        aadhaarFocusJob?.cancel()
        offlineKycViewModel.aadhaarNumber.value = aadhaarNumber
    }

    /**
     * Adds a keyup listener that mirrors the page input into the view model, then calls
     * aadhaarNumber with an empty string, which both resets the stored number and proves the
     * listener was attached.
     */
    private fun attachAadhaarListener() {
        binding?.webView?.loadUrl(
            "javascript:(function() {" +
                    "var inputElement = document.getElementsByClassName('form-section__text-field--inner-div')[0].firstChild.childNodes[1];" +
                    "if(!inputElement) return;" +
                    "inputElement.addEventListener (" +
                    "        'keyup'," +
                    "        function(event) { console.log('Aadhaar Event Key up ', event); " +
                    "            UIDAIListener.aadhaarNumber(inputElement.value);" +
                    "        });" +
                    "UIDAIListener.aadhaarNumber('');" +
                    "})()"
        )
    }

    /**
     * Same pattern for the captcha input, reporting through captchaNumber.
     */
    private fun attachCaptchaListener() {
        binding?.webView?.loadUrl(
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementsByClassName('form-section__captcha-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];" +
                    "if(!inputElement) return;" +
                    "inputElement.addEventListener (" +
                    "        'keyup'," +
                    "        function(event) {" +
                    "            UIDAIListener.captchaNumber(inputElement.value);" +
                    "        });" +
                    "UIDAIListener.captchaNumber('');" +
                    "})()"
        )
    }

    /**
     * Same pattern for the share code input, reporting through shareCode.
     */
    private fun attachShareCodeListener() {
        binding?.webView?.loadUrl(
            "javascript:(function() {" +
                    "var inputElement = document.getElementsByName('shareCode')[0];" +
                    "if(!inputElement) return;" +
                    "inputElement.addEventListener (" +
                    "        'keyup'," +
                    "        function(event) {" +
                    "            UIDAIListener.shareCode(inputElement.value);" +
                    "        });" +
                    "UIDAIListener.shareCode('');" +
                    "})()"
        )
    }

    @JavascriptInterface
    fun captchaNumber(captcha: String?) {
        captchaListenerJob?.cancel()
        offlineKycViewModel.captchaCode.value = captcha
    }

    @JavascriptInterface
    fun messageChange(mainMessage: String?, otpMessage: String?) {
        Log.e("Check_error", "mainMessage $mainMessage otpMessage $otpMessage")
        messageObserverJob?.cancel()
        otpObserverJob?.cancel()
        offlineKycViewModel.mainMessage.value = mainMessage
        offlineKycViewModel.otpMessage.value = otpMessage

        when {
            // OTP success text takes priority: it ends the waiting loop in
            // addOtpMessageChangeObserver and switches to the OTP screen.
            !TextUtils.isEmpty(otpMessage) && otpMessage!!.contains(
                "Successfully Generated One Time Password (OTP)",
                true
            ) -> {
                offlineKycViewModel.waitingForOtp.value = false
                lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    findNavController().popBackStack(R.id.okycInputFragment, false)
                    offlineKycViewModel.screen.value = OkycScreen.OTP
                }
            }

            // Tests run in order and the first match wins: invalid OTP returns to the Aadhaar
            // input, too many OTPs ends with code 1002 and the page text, validation or flooding
            // errors restart, session and server errors restart with a session message, captcha or
            // OTP-generation errors fetch a new captcha, and authentication or cancellation errors
            // send failure; other text does nothing.
            !TextUtils.isEmpty(mainMessage) -> {
                when {
                    mainMessage!!.contains("Invalid OTP", true) -> onFailure()
                    mainMessage.contains("Exceeded maximum OTP", true) -> sendResult(
                        1002,
                        mainMessage,
                        null
                    )
                    mainMessage.contains(
                        "Unable to Validate OTP",
                        true
                    ) || mainMessage.contains("OTP Flooding error", true) -> restartFromBeginning()

                    mainMessage.contains("session expired", true) || mainMessage.contains(
                        "Invalid or Expired Session",
                        true
                    ) || mainMessage.contains("Internal Server Error!", true) -> {
                        offlineKycViewModel.errorMessage.value =
                            "Session expired, logging again"
                        restartFromBeginning()
                    }

                    mainMessage.contains(
                        "Captcha value doesn't match",
                        true
                    ) || mainMessage.contains("Error during Captcha Validation", true)
                            || mainMessage.contains("Error during OTP Generation", true)
                            || mainMessage.contains("Unable to generate OTP", true)
                            || mainMessage.contains(
                        "Error in validating captcha",
                        true
                    ) -> reLoadCaptcha()

                    mainMessage.contains(
                        "User cancelled/suspended",
                        true
                    ) || mainMessage.contains("Error during Authentication", true) ||
                            mainMessage.contains("authentication server", true) -> failureClose()
                }
            }
        }
    }

    /**
     * Once a second for count passes, injects a script that watches the first login error element
     * and reports its text on each mutation; when window.messageChangeObserver already exists it
     * reports the current text instead. If the element is missing the script throws before the
     * bridge call, so polling continues.
     */
    private suspend fun addMessageChangeObserver(count: Int) {
        for (i in 0 until count) {
            delay(1000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var mainMessage = document.getElementsByClassName('login-section__error')[0];" +
                        "if(window.messageChangeObserver) {UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null ,null); return;}" +
                        "const config = {characterData: true, attributes: true, childList: true, subtree: true };" +
                        "const callback = (mutationList, observer) => {" +
                        "  for (const mutation of mutationList) {" +
                        "var mainMessage = document.getElementsByClassName('login-section__error')[0];" +
                        "   UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null , null);" +
                        "  }};" +
                        "window.messageChangeObserver = new MutationObserver(callback);" +
                        "window.messageChangeObserver.observe(mainMessage, config);" +
                        "UIDAIListener.messageChange(null,null);" +
                        "})();"
            )
        }
    }

    @JavascriptInterface
    fun resentOtpMessageChange(otpMessage: String?) {
        var resentTime: Int
        var resentOtpSingle: String
        otpMessage?.let {
            resentOtpSingle = it.replace("[^0-9]".toRegex(), "")
            try {
                resentTime = resentOtpSingle.toInt()

                when (resentTime) {
                    1 -> {
                        // The return leaves the whole method, because let is inline, so nothing is
                        // stored.
                        if (offlineKycViewModel.resendSeconds.value == 60) return

                        // At 1, sets resendSeconds to 0 after 1 s and lowers it by one a second
                        // later, while 1 is stored right away below.
                        lifecycle.coroutineScope.launch {
                            delay(1000)
                            offlineKycViewModel.resendSeconds.value = 0
                            delay(1000)
                            offlineKycViewModel.resendSeconds.value =
                                offlineKycViewModel.resendSeconds.value - 1
                        }
                    }
                }
                offlineKycViewModel.resendSeconds.value = resentTime
            } catch (e: NumberFormatException) {
            }
        }
    }

    @JavascriptInterface
    fun getOtp(otp: String?) {
        offlineKycViewModel.otpCode.value = otp
    }

    /**
     * Sets waitingForOtp, then for up to 20 one-second passes injects a script that watches the
     * OTP notice and reports it to messageChange. Once the OTP observer exists, each pass also
     * attaches the resend timer observer. When waitingForOtp is false, passes do nothing and take
     * no time.
     */
    private suspend fun addOtpMessageChangeObserver() {
        offlineKycViewModel.waitingForOtp.value = true

        for (i in 0..19) {
            if (offlineKycViewModel.waitingForOtp.value) {

                delay(1000)
                if (hasOtpObserver()) {
                    observeResendOtp()
                }
                binding?.webView?.loadUrl(
                    "javascript:window.onload = (function(){" +
                            "var otpMessage = document.getElementsByClassName('form-section__otp-text')[0];" +
                            "if(window.otpChangeObserver) {UIDAIListener.messageChange(null,otpMessage.innerHTML ? otpMessage.innerHTML : null); return;}" +
                            "if (otpMessage){" +
                            "const config = {characterData: true, attributes: true, childList: true, subtree: true };" +
                            "const callback = (mutationList, observer) => {" +
                            "  for (const mutation of mutationList) {" +
                            "      UIDAIListener.messageChange(null , otpMessage.innerHTML ? otpMessage.innerHTML : null);" +
                            "  }};" +
                            "window.otpChangeObserver = new MutationObserver(callback);" +
                            "window.otpChangeObserver.observe(otpMessage, config);" +
                            "}else {console.log('otpMessage not found');}" +
                            "UIDAIListener.messageChange(null,null);" +
                            "})();"
                )
            }
        }
    }

    /**
     * Suspends until evaluateJavascript returns the result as a JSON string; only "true" counts.
     * With no binding or WebView the callback never runs, so the coroutine stays suspended until
     * its job is cancelled.
     */
    private suspend fun hasOtpObserver(): Boolean {
        return suspendCoroutine { continuation ->
            binding?.webView?.evaluateJavascript("window.otpChangeObserver != null") { exists ->
                continuation.resume(exists == "true")
            }
        }
    }

    /**
     * The window.resendOtpObserver guard attaches the timer observer once per page, but the OTP
     * keyup listener is attached on every call.
     */
    private suspend fun observeResendOtp() {
        binding?.webView?.loadUrl(
            "javascript:window.onload = (function(){" +
                    "var resendOtp = document.getElementsByClassName('form-section__resend-otp-text')[0];" +
                    "if(window.resendOtpObserver){return;}" +
                    "console.log('addResendOtpTimeObserver', resendOtp.innerHTML);" +
                    "const config = {characterData: true, attributes: true, childList: true, subtree: true };" +
                    "const callback = (mutationList, observer) => {" +
                    "  for (const mutation of mutationList) {" +
                    "    console.log('addResendOtpTimeObserverr', resendOtp.innerHTML);" +
                    "  UIDAIListener.resentOtpMessageChange(resendOtp.innerHTML ? resendOtp.innerHTML : null);" +
                    "  }};" +
                    "window.resendOtpObserver = new MutationObserver(callback);" +
                    "window.resendOtpObserver.observe(resendOtp, config);" +
                    "}) ();"
        )
        attachOtpListener()
    }

    /**
     * After 1 s, clicks the button whose class matches exactly, then re-arms the watchdog so a
     * submit that never loads a page leads to reloads and then failure.
     */
    override fun setOtp(otp: String) {
        lifecycle.coroutineScope.launch {
            delay(1000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var inputElement = document.querySelector('button[class=\"button_btn__A84dV\"]');" +
                        "inputElement.click();" +
                        "}) ();"
            )
        }
        waitForComplitionAndReload()

    }

    override fun onResendOtp() {
        offlineKycViewModel.otpCode.value = ""
        // Setting 60 is what resentOtpMessageChange checks, so a countdown of 1 reported while
        // this is still 60 is ignored.
        offlineKycViewModel.resendSeconds.value = 60
        binding?.webView?.loadUrl(
            "javascript:" +
                    "(function(){" +
                    "var submitBtn = document.getElementsByClassName('form-section__resend-otp-button')[0];" +
                    "if(submitBtn){submitBtn.click();}" +
                    "})();"
        )
    }

    /**
     * Adds a keyup listener for the OTP input, then calls getOtp with an empty string, which
     * clears the stored OTP.
     */
    private fun attachOtpListener() {
        binding?.webView?.loadUrl(
            "javascript:(function() {" +
                    "var inputElement = document.getElementsByName('otp')[0];" +
                    "if(!inputElement) return;" +
                    "inputElement.addEventListener (" +
                    "        'keyup'," +
                    "        function(event) { console.log('OTP Event Key up ', event); " +
                    "            UIDAIListener.getOtp(inputElement.value);" +
                    "        });" +
                    "UIDAIListener.getOtp('');" +
                    "})()"
        )
    }

    /**
     * After 2 s, clicks the second element with the button class; the file arrives through
     * onDownloadStart.
     */
    override fun downloadXml() {
        offlineKycViewModel.isDownloading.value = true
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:" +
                        "(function(){" +
                        "var submitBtn = document.getElementsByClassName('button_btn__HeAxz')[1];" +
                        "if(submitBtn){" +
                        "submitBtn.click();" +
                        "}" +
                        "})();"
            )
        }
        downloadTimeoutJob?.cancel()
        // After 40 s, restarts and clears isDownloading; a new downloadXml call replaces this
        // timeout.
        downloadTimeoutJob = lifecycleScope.launch {
            delay(40000)
            restartFromBeginning()
            offlineKycViewModel.isDownloading.value = false
        }
    }

    override fun onJsAlert() {
        super.onJsAlert()
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        jsResult: JsResult?
    ): Boolean {
        // A confirm whose text mentions an active session is accepted automatically, so the flow
        // is not blocked; other dialogs return false.
        if (message?.contains(
                "active session",
                true
            ) == true
        ) {
            jsResult?.confirm()
            return true
        }
        return false
    }

    override fun onJsPrompt() {
        super.onJsPrompt()
    }

    override fun shouldInterceptRequest(
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        super.shouldInterceptRequest(request, response)
        val url = request?.url.toString()
        // A captcha-generation request starts captcha polling, five 1 s passes that refocus the
        // Aadhaar input and attach its listener, and the captcha listener.
        if (url.contains("generateCaptcha", true)) {
            captchaJob?.cancel()
            captchaJob = lifecycleScope.launch {
                readCaptcha()
            }
            aadhaarFocusJob?.cancel()
            aadhaarFocusJob = lifecycleScope.launch {
                repeat(5) {
                    delay(1000)
                    callFocusAadhaarCode()
                    attachAadhaarListener()
                }
            }
            captchaListenerJob?.cancel()
            captchaListenerJob = lifecycleScope.launch {
                attachCaptchaListener()
            }
        } else if (url.contains("tathya.uidai.gov.in")) {
            // An OTP-generation request on the other host starts the login-message and OTP-notice
            // observers.
            if (url.contains("generateOTPForOAuth")) {
                messageObserverJob = lifecycleScope.launch(Dispatchers.Main) {
                    addMessageChangeObserver(20)
                }
                otpObserverJob = lifecycleScope.launch(Dispatchers.Main) {
                    addOtpMessageChangeObserver()
                }
            }
        }
    }

    override fun close(responseCode: Int, message: String, code: Int, description: String?) {
        // Ends with the given response code and message and no file Uri.
        sendResult(responseCode, message, null)
    }

    @JavascriptInterface
    fun shareCode(code: String?) {
        shareCodeJob?.cancel()
        offlineKycViewModel.shareCode.value = code
    }

    /**
     * These four callbacks let native screens move focus to the matching page input, each after a
     * 200 ms delay.
     */
    override fun onShareCodeRequired() {
        callFocusShareCode()
    }

    override fun onAadhaarFocusRequired() {
        callFocusAadhaarCode()
    }

    override fun onCaptchaRequired() {
        callFocusCaptchaCode()
    }

    override fun onOtpRequired() {
        callFocusOtpCode()
    }
}
