/*
 * Builds the move from the camera to the preview; its bundle holds all three keys
 * VideoPreviewArgs.fromBundle requires, even when otp or otpType is null.
 */
package navargs

import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.camera.`in`.mycamera.mlkit.video.R

/** Where the video camera goes: the preview of the clip just recorded. */
object TorvenorVideoFragmentDirections {
    /**
     * NavController navigates by actionId and hands arguments to the destination as its bundle.
     */
    private class Directions(override val actionId: Int, override val arguments: Bundle) : NavDirections

    /** The preview's arguments (preview.VideoPreviewArgs): the clip, and the OTP and its mode. */
    fun actionToVideoPreview(fileUri: Uri, otp: String?, otpType: String?): NavDirections = Directions(
        R.id.action_to_video_preview,
        bundleOf("fileUri" to fileUri, "otp" to otp, "otpType" to otpType)
    )
}
