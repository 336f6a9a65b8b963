/*
 * Pairs each failure the SDK reports with a fixed number and a readable message.
 */
package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * Error codes reported to the host, as a TorvenorException or as a result's error code.
 */
@Keep
enum class TorvenorErrorCode(val errorCode: Int, val message: String) {
    /**
     * The numbers run from 1005 to 1009 and are set per constant, so compare errorCode rather than
     * the ordinal.
     */
    INIT_NOT_CALLED(1005, "Torvenor.init must be called before start"),
    UNIMPLEMENTED_RESPONSE_LISTENER(1006, "TorvenorResponseListener is not implemented"),
    TORVENOR_PERMISSIONS_REQUIRED(1007, "Required permissions were not granted"),
    ESP_APP_NOT_INSTALLED(1008, "eSign service provider app is not installed"),
    LOCATION_SETTING_NOT_ENABLED(1009, "Location setting is not enabled")
}
