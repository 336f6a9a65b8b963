/*
 * Selects which of three input steps that screen shows.
 */
package `in`.torvenor.sdk.kyc.offline

/**
 * The native offline-KYC screen shown over the portal.
 */
enum class OkycScreen {
    AADHAAR, OTP, SHARE_CODE
}
