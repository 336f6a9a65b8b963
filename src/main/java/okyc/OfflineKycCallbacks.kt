/*
 * The web view implements these and OfflineKycViewModel calls them, passing the screens' focus
 * requests, screen changes and submissions on to the portal page.
 */
package okyc

/**
 * What the offline-KYC screens ask of the web view that drives the portal.
 */
interface OfflineKycCallbacks {
    /** A new captcha image is wanted. */
    fun onAadhaarRequired()

    fun onAadhaarFocusRequired()

    fun onCaptchaRequired()

    /** Submits the Aadhaar form, which asks the portal for an OTP. */
    fun setAadhaarCaptcha(aadhaarNumber: String?, captcha: String?)

    /**
     * Called by OfflineKycViewModel.onScreenActive when the OTP screen shows.
     */
    fun onOtpRequired()

    /** Submits the OTP form. */
    fun setOtp(otp: String)

    fun onResendOtp()

    fun onShareCodeRequired()

    /** Asks the portal for the offline eKYC file. */
    fun downloadXml()
}
