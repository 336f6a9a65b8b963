/*
 * Turns a JSON state message into six string fields describing the screen, state, error and step,
 * each keeping its default when its key is absent. The fields are public vars and the class is
 * Serializable, so instances can be changed after parsing and written through Java serialization.
 */
package `in`.torvenor.sdk.kyc.workflow

import androidx.annotation.Keep
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

@Keep
class TorvenorStateObject(jsonData: String) : Serializable {

    var screen: String = "Not available"
    var stateCode: String = "Not available"
    var errorCode: String = "Not available"
    var message: String = "An error occured"
    /**
     * Defaults to "N/A", unlike the other text fields, which default to "Not available".
     */
    var step: String = "N/A"
    var optionalOrMandatory:String = "Not available"


    /**
     * Missing keys keep their defaults, and a JSONException thrown partway keeps whatever was already set.
     */
    init {
        try {
            val json = JSONObject(jsonData)
            if (json.has("screen")) {
                screen = json.getString("screen")
            }
            if (json.has("state_code")) {
                stateCode = json.getString("state_code")
            }
            if (json.has("error_code")) {
                errorCode = json.getString("error_code")
            }
            if (json.has("message")) {
                message = json.getString("message")
            }
            if (json.has("step")) {
                step = json.getString("step")
            }
            if (json.has("optionalOrMandatory")){
                optionalOrMandatory = json.getString("optionalOrMandatory")
            }
        }catch (e: JSONException){

        }

    }

    /**
     * Lists all six fields with their names, in declaration order.
     */
    override fun toString(): String {
        return "TorvenorStateObject(screen='$screen', stateCode='$stateCode', errorCode='$errorCode', message='$message', step='$step', optionalOrMandatory='$optionalOrMandatory')"
    }


}
