/*
 * Turns the workflow's camera step settings into navigation actions for the image and the video
 * camera. Each function packs its parameters into a bundle under the destination's keys and pairs
 * it with the destination id for NavController.navigate. The parameter names follow the workflow
 * and the keys follow the destinations, and they do not match by name, so only the pairing inside
 * each bundleOf decides which value a camera reads.
 */
package nj

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import zi.R

/**
 * Directions from the workflow to its camera destinations. The bundles carry the keys the
 * destinations' argument classes read (app.camera.CameraFragmentArgs, navargs' video arguments).
 */
object KycNavDirections {

    private class Directions(override val actionId: Int, override val arguments: Bundle) : NavDirections

    /**
     * Values travel by their pairing, not their names: timer arrives as detectionNumber,
     * enable_back as liveness, enable_zoom as isSelfie and flip_camera as cameraSide.
     */
    fun imageCaptureDirections(
        title: String?,
        description: String?,
        flip_camera: Int,
        timer: Int,
        enable_back: Boolean,
        enable_zoom: Boolean,
        enable_gallery: Boolean,
        enable_sound: Boolean,
        enable_flip: Boolean,
        face_detect_message_1: String?,
        face_detect_message_2: String?,
        user_instructions: Array<String>?
    ): NavDirections = Directions(
        R.id.torvenor_ml_camera,
        bundleOf(
            "title" to title,
            "description" to description,
            "cameraSide" to flip_camera,
            "detectionNumber" to timer,
            "liveness" to enable_back,
            "isSelfie" to enable_zoom,
            "isbackRequired" to enable_gallery,
            "isRetake" to enable_sound,
            "isFaceDetection" to enable_flip,
            "preFaceDetectMessageOne" to face_detect_message_1,
            "preFaceDetectMessageTwo" to face_detect_message_2,
            "subActionDescriptionList" to user_instructions
        )
    )

    /**
     * Writes every key TorvenorVideoFragmentArgs.fromBundle checks, nulls included, so that check
     * never fails; otp travels as titleText and video_length as maxDuration.
     */
    fun videoCaptureDirections(
        flip_camera: Int,
        document_side: String?,
        method: String?,
        otp: String?,
        otp_text_message: String?,
        otp_audio_message: String?,
        video_length: Int,
        face_detect_message_1: String?,
        face_detect_message_2: String?,
        user_instructions: Array<String>?,
        description: String?,
        type_instruction: String?,
        type_instruction_description: String?
    ): NavDirections = Directions(
        R.id.torvenor_video,
        bundleOf(
            "lensFacing" to flip_camera,
            "modelName" to document_side,
            "otpMode" to method,
            "titleText" to otp,
            "otpText" to otp_text_message,
            "otpAudio" to otp_audio_message,
            "maxDuration" to video_length,
            "buttonText" to face_detect_message_1,
            "smallInstruction" to face_detect_message_2,
            "userInstructions" to user_instructions,
            "instructionText" to description,
            "instructionKey" to type_instruction,
            "displayId" to type_instruction_description
        )
    )
}
