/*
 * WebViewModel.getUrl checks only for PRODUCTION, so any other value takes the sandbox address.
 */
package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * PRODUCTION loads the gateway from GatewayUrls.primaryUrl, SANDBOX from GatewayUrls.secondaryUrl.
 */
@Keep
enum class TorvenorEnvironment {
    PRODUCTION,
    SANDBOX
}
