/*
 * Bridge object that the page's JavaScript calls to pass an event string on to a Kotlin handler.
 */
package `in`.torvenor.sdk.gateway.interfaces

import android.webkit.JavascriptInterface

import androidx.annotation.Keep

@Keep
class GatewayEventListener(val eventListener: GatewayEventHandler) {

    /**
     * Callable from page script once registered through loadUrl. The string is forwarded unparsed.
     */
    @JavascriptInterface
    fun sendEvent(gatewayEventSting: String) {
        eventListener.onGatewayEvent(gatewayEventSting)
    }

    fun interface GatewayEventHandler {
        fun onGatewayEvent(eventJson: String)
    }
}
