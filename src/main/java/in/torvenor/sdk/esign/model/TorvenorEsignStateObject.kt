/*
 * Parses a state JSON string into display fields. Each field starts at a fallback text and is
 * overwritten only when its key is present in the parsed object.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

@Keep
class TorvenorEsignStateObject(stateObject: String?) : Serializable {
    var screen = "Not available"
    var stateCode = "Not available"
    var errorCode = "Not available"
    var message = "An error occured"
    var step: String = "N/A"
    var optionalOrMandatory = "Not available"

    init {
        try {
            // A null input becomes an empty string, which JSONObject rejects with JSONException,
            // so a null input keeps every default.
            val parser = JSONObject(stateObject ?: "")
            if (parser.has("screen")) screen = parser.getString("screen")
            if (parser.has("state_code")) stateCode = parser.getString("state_code")
            if (parser.has("error_code")) errorCode = parser.getString("error_code")
            if (parser.has("message")) message = parser.getString("message")
            if (parser.has("step")) step = parser.getString("step")
            if (parser.has("optionalOrMandatory"))
                optionalOrMandatory = parser.getString("optionalOrMandatory")
        } catch (ex: JSONException) {
            // unparsable input keeps the default values
        }
    }
}
