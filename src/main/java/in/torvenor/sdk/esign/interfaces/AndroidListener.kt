/*
 * Exposes a JavaScript bridge for a WebView, in which each annotated method passes its arguments
 * on to the matching method of the AndroidEventListener held in androidEventListener. Plain events
 * and failure events both end up in sendEvent2 and differ only in the error argument.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface

import androidx.annotation.Keep

@Keep
class AndroidListener(
    var androidEventListener: AndroidEventListener
) {

    @JavascriptInterface
    fun getInstalledApps(intentUrl: String): String? {
        return androidEventListener.getInstalledApps2(intentUrl)
    }

    @JavascriptInterface
    fun openUpiIntent(packageName: String, intentUrl: String) {
        androidEventListener.openUpiIntent2(packageName, intentUrl)
    }

    @JavascriptInterface
    fun sendEvent(eventName: String?, torvenorId: String?, sdkEvent: String?) {
        // Reports the event with no error; torvenorId is not forwarded.
        androidEventListener.sendEvent2(eventName, sdkEvent, null)
    }

    @JavascriptInterface
    fun sendFailureEvent(eventName: String?, torvenorId: String?, sdkEvent: String?, error: String?) {
        // Unlike sendEvent, the error string is passed through, so a call here with a null error
        // reaches sendEvent2 exactly as a plain event would.
        androidEventListener.sendEvent2(eventName, sdkEvent, error)
    }

    interface AndroidEventListener {
        fun sendEvent2(eventName: String?, sdkEvent: String?, error: String?)
        fun getInstalledApps2(intentUrl: String): String?
        fun openUpiIntent2(packageName: String, intentUrl: String)
    }
}
