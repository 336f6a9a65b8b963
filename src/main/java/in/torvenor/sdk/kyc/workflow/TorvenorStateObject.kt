package `in`.torvenor.sdk.kyc.workflow

import androidx.annotation.Keep
import java.io.Serializable
import tn.b_2
import tn.c_2

@Keep
class TorvenorStateObject(jsonData: String) : Serializable {

    var screen: String = "Not available"
    var stateCode: String = "Not available"
    var errorCode: String = "Not available"
    var message: String = "An error occured"
    var step: String = "N/A"
    var optionalOrMandatory:String = "Not available"


    /**
     * Missing keys keep their defaults, and a b_2 thrown partway keeps whatever was already set.
     */
    init {
        try {
            val json = c_2(jsonData)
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
        }catch (e: b_2){

        }

    }

    /**
     * Lists all six fields, including any default that was never overwritten.
     */
    override fun toString(): String {
        return "TorvenorStateObject(screen='$screen', stateCode='$stateCode', errorCode='$errorCode', message='$message', step='$step', optionalOrMandatory='$optionalOrMandatory')"
    }


}
