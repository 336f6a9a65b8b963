/*
 * The service modes a session can use; getUrl sends the chosen constant's name as the service_mode
 * parameter.
 */
package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

@Keep
enum class TorvenorServiceMode {
    OTP,
    FP,
    IRIS,
    FACE
}
