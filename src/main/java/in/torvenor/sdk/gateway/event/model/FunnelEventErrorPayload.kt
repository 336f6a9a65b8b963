/*
 * Reads the optional code, message and description strings from an error JSON object; a key that
 * is absent leaves its field null.
 */
package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep

import org.json.JSONObject

@Keep
class FunnelEventErrorPayload(val jsonObject: JSONObject) {
    var code: String? = null
    var message: String? = null
    var description: String? = null

    init {
        if (jsonObject.has("code"))
            code = jsonObject.getString("code")
        if (jsonObject.has("message"))
            message = jsonObject.getString("message")
        if (jsonObject.has("description"))
            description = jsonObject.getString("description")
    }
}
