/*
 * Turns the workflow page's calls into SDK actions. State reports update the workflow and gateway
 * view models; the rest go unchanged to the TorvenorWebCallbacks given at construction. Nothing
 * here switches threads, so the models and callbacks are reached on the bridge thread.
 */
package `in`.torvenor.sdk.kyc.workflow.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.TorvenorCameraStateObject
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject
import mj.TorvenorWebCallbacks
import oj.WorkflowViewModel

/**
 * The workflow page's bridge, registered as "androidKycListener". The page calls these methods by
 * name on the WebView's bridge thread.
 */
@Keep
class AndroidKycListener(
    private val workflowViewModel: WorkflowViewModel,
    private val torvenorViewModel: TorvenorViewModel,
    private val callbacks: TorvenorWebCallbacks
) {

    /** The page's current state; it is also what the toolbar's FAQ and close buttons report. */
    @JavascriptInterface
    fun sendCurrentState(state: String) {
        // One wrapped object is stored in both models, so they hold the same state object.
        val stateObject = TorvenorStateObject(state)
        workflowViewModel.stateObject = stateObject
        // set notifies currentState's observers at once, still on the bridge thread.
        torvenorViewModel.currentState.set(stateObject)
    }

    /** What the next camera capture is to show and record. */
    @JavascriptInterface
    fun sendCameraState(cameraState: String) {
        // Each call replaces the last, so only the newest camera state is kept.
        workflowViewModel.cameraStateObject = TorvenorCameraStateObject(cameraState)
    }

    @JavascriptInterface
    fun onSuccess() {
        callbacks.onSuccess()
    }

    @JavascriptInterface
    fun close(status: Int, message: String, errorCode: Int, failingUrl: String?) {
        callbacks.close(status, message, errorCode, failingUrl)
    }

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        callbacks.openExternalUrl(url)
    }

    @JavascriptInterface
    fun getUpiApps(intentUrl: String): String? = callbacks.getUpiApps(intentUrl)

    @JavascriptInterface
    fun openUpiApp(packageName: String, intentUrl: String) {
        callbacks.openUpiApp(packageName, intentUrl)
    }

    /** The payment's end: lastState is the state the result reports. */
    @JavascriptInterface
    fun onPaymentResult(resultCode: Int, lastState: String) {
        // The state is stored first, so when onPaymentResult runs both models already hold
        // lastState.
        sendCurrentState(lastState)
        callbacks.onPaymentResult(resultCode, lastState)
    }
}
