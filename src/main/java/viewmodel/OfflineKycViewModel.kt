/*
 * Keeps the offline-KYC form's observable fields for data binding and forwards the screens'
 * actions to the web view. Button actions first set their own flag, then call the callback. Until
 * setCallbacks runs, actions change only the fields here and reach nothing else.
 */
package viewmodel

import android.graphics.Bitmap
import android.os.Bundle
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import okyc.OfflineKycCallbacks

/**
 * The one offline-KYC state, held at the activity: OfflineKycFragment, its three screens and
 * OfflineKycWebView all see this instance. The web view fills it from the portal; the screens'
 * actions reach the web view through the callbacks it sets.
 */
class OfflineKycViewModel : ViewModel() {

    /**
     * Null until setCallbacks; every call below goes through ?. so an early action is dropped.
     */
    private var callbacks: OfflineKycCallbacks? = null

    val screen = ObservableField(OkycScreen.AADHAAR)
    val headerText = ObservableField<String>()
    val isLoggedIn = ObservableBoolean()
    val isOfflineKycSelected = ObservableBoolean()

    val aadhaarNumber = ObservableField<String>()
    val aadhaarFocused = ObservableBoolean()
    val aadhaarEntered = ObservableBoolean()
    val captchaCode = ObservableField<String>()
    val captchaImage = ObservableField<Bitmap>()
    val captchaRefreshed = ObservableBoolean()
    val captchaFocused = ObservableBoolean()

    val otpCode = ObservableField<String>()
    val otpEntered = ObservableBoolean()
    val waitingForOtp = ObservableBoolean()
    /**
     * Starts at 60 and is only changed from outside this class.
     */
    val resendSeconds = ObservableInt(60)

    val shareCode = ObservableField<String>()
    val shareCodeEntered = ObservableBoolean()
    val isDownloading = ObservableBoolean()
    val response = ObservableField<Bundle>()

    /** The portal's messages, and the SDK's own errors. */
    val mainMessage = ObservableField<String>()
    val otpMessage = ObservableField<String>()
    val errorMessage = ObservableField<String>()

    /**
     * Replaces any earlier callbacks; only the last one set receives actions.
     */
    fun setCallbacks(callbacks: OfflineKycCallbacks) {
        this.callbacks = callbacks
    }

    fun requestAadhaarFocus() {
        callbacks?.onAadhaarFocusRequired()
    }

    fun requestCaptchaFocus() {
        callbacks?.onCaptchaRequired()
    }

    /** The OTP screen is showing. */
    fun onScreenActive() {
        callbacks?.onOtpRequired()
    }

    fun onShareCodeScreenActive() {
        callbacks?.onShareCodeRequired()
    }

    // Actions of the screens' buttons

    fun refreshCaptcha() {
        // ObservableBoolean notifies only on a change, so a second refresh while it is still true
        // notifies no one, though the callback is called again.
        captchaRefreshed.set(true)
        callbacks?.onAadhaarRequired()
    }

    fun submitAadhaar() {
        aadhaarEntered.set(true)
        // Passes the fields as they stand, null if the user never typed.
        callbacks?.setAadhaarCaptcha(aadhaarNumber.get(), captchaCode.get())
    }

    fun submitOtp() {
        otpEntered.set(true)
        // A null OTP goes out as an empty string, as setOtp takes a non-null String.
        callbacks?.setOtp(otpCode.get() ?: "")
    }

    fun resendOtp() {
        callbacks?.onResendOtp()
    }

    fun download() {
        // downloadXml takes no arguments; the share code stays in shareCode.
        shareCodeEntered.set(true)
        callbacks?.downloadXml()
    }

    companion object {
        /**
         * Ignores modelClass and always builds an OfflineKycViewModel, so it is only meant for
         * that class.
         */
        fun factory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = OfflineKycViewModel() as T
        }
    }
}
