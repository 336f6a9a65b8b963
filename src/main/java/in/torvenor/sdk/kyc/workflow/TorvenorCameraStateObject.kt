/*
 * Reads one camera step's settings from a JSON string in the constructor, so every field is final
 * once construction returns. Top-level keys fill the text fields and the video length.
 * USER_INSTRUCTION sub-actions fill the instruction list, and the nested kycMessagingConstants
 * object fills the OTP and pre-face-detect messages. A missing key leaves its default: "Not
 * available" for text, or null for the message fields.
 */
package `in`.torvenor.sdk.kyc.workflow

import androidx.annotation.Keep
import org.json.JSONArray
import org.json.JSONObject

@Keep
class TorvenorCameraStateObject(objectData: String) {

    var type: String = "Not available"
    var title: String = "Not available"
    var description: String = "Not available"
    var otp: String = "Not available"
    var callback: String = "Not available"
    var method: String = "Not available"
    var type_instruction: String = "Not available"
    var type_instruction_description: String = "Not available"
    /**
     * Stays 10 unless video_length is present. getInt also accepts a numeric string such as "15",
     * but a non-numeric value throws and ends parsing.
     */
    var video_length: Int = 10

    /**
     * Filled in sub_actions order with one description per matching entry, and stays empty when no
     * entry matches.
     */
    val userInstructionList = arrayListOf<String>()
    var imageUploadMode: String? = null
    var otpTextMessage: String? = null
    var otpAudioMessage: String? = null
    var preFaceDetectMessageOne: String? = null
    var preFaceDetectMessageTwo: String? = null

    init {

        // Any exception, from malformed JSON to a wrong value type, is caught below. Fields set
        // before the failure keep their parsed values, and later ones keep their defaults.
        try {
            val json = JSONObject(objectData)
            if (json.has("type")) {
                type = json.getString("type")
            }
            if (json.has("title")) {
                title = json.getString("title")
            }
            if (json.has("description")) {
                description = json.getString("description")
            }
            if (json.has("otp")) {
                otp = json.getString("otp")
            }
            if (json.has("callback")) {
                callback = json.getString("callback")
            }
            if (json.has("video_length")) {
                video_length = json.getInt("video_length")
            }
            if (json.has("method")) {
                method = json.getString("method")
            }
            if (json.has("image_upload_mode")) {
                imageUploadMode = json.getString("image_upload_mode")
            }
            // collect user instructions from the sub_actions array
            if (json.has("sub_actions")) {
                val parentArray: JSONArray = json.getJSONArray("sub_actions")
                val subObjects = parentArray.length()
                for (i in 0 until subObjects) {
                    val objSub: JSONObject = parentArray.getJSONObject(i)
                    // getString throws if an entry lacks "type", which skips every later entry and
                    // the messaging constants. Each match overwrites both type_instruction fields,
                    // so with descriptions "A" then "B" the list is [A, B] and
                    // type_instruction_description ends as "B".
                    if (objSub.getString("type").equals("USER_INSTRUCTION", ignoreCase = true)) {
                        type_instruction_description = objSub.getString("description")
                        type_instruction = objSub.getString("type")
                        userInstructionList.add(type_instruction_description)
                    }
                }
            }
            if(json.has("kycMessagingConstants")){
                val jsonKycConstant = json.getJSONObject("kycMessagingConstants")
                // Each message is read only if its own key exists, and preFaceDetect must be an
                // object or getJSONObject throws.
                if(jsonKycConstant.has("otpText")){
                    otpTextMessage = jsonKycConstant.getString("otpText")
                }
                if(jsonKycConstant.has("otpAudio")){
                    otpAudioMessage =jsonKycConstant.getString("otpAudio")
                }
                if(jsonKycConstant.has("preFaceDetect")){
                    val jsonPreface = jsonKycConstant.getJSONObject("preFaceDetect")
                    if(jsonPreface.has("message1")){
                        preFaceDetectMessageOne = jsonPreface.getString("message1")
                    }
                    if(jsonPreface.has("message2")){
                        preFaceDetectMessageTwo = jsonPreface.getString("message2")
                    }
                }
            }

        }catch (_:Exception){

        }

    }
}
