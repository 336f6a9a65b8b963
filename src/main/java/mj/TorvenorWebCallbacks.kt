/*
 * An implementation receives the page's outcomes and requests through these calls; getUpiApps is
 * the only one that hands a value back, a string or null.
 */
package mj

/**
 * What the workflow page asks of the screen that shows it, through AndroidKycListener.
 */
interface TorvenorWebCallbacks {
    fun onSuccess()
    fun close(status: Int, message: String, errorCode: Int, failingUrl: String?)
    fun openExternalUrl(url: String)
    fun openUpiApp(packageName: String, intentUrl: String)
    fun getUpiApps(intentUrl: String): String?
    fun onPaymentResult(resultCode: Int, lastState: String)
}
