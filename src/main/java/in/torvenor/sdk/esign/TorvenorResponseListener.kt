/*
 * Three callbacks through which the SDK gives the host a session's outcome, split into success and
 * failure, and each gateway event as it happens.
 */
package `in`.torvenor.sdk.esign

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent

/**
 * Implemented by the host activity or fragment passed to Torvenor.init, or set as
 * Torvenor.responseListener.
 */
@Keep
interface TorvenorResponseListener {
    fun onTorvenorSuccess(response: TorvenorResponse)
    fun onTorvenorFailure(response: TorvenorResponse)
    fun onGatewayEvent(event: GatewayEvent)
}
