/*
 * Reads the preview's three arguments from a navigation bundle, throwing IllegalArgumentException
 * for a missing key or a null clip uri.
 */
package preview

import android.net.Uri
import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs

/**
 * The video preview's arguments, as the workflow graph's torvenor_video_preview destination gives
 * them: every one must be in the bundle, and the clip's uri must not be null.
 */
data class VideoPreviewArgs(val fileUri: Uri, val otp: String?, val otpType: String?) : NavArgs {
    companion object {
        /**
         * Static, as navArgs delegates find fromBundle by reflection.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): VideoPreviewArgs {
            bundle.classLoader = VideoPreviewArgs::class.java.classLoader
            // otp and otpType may be null, but their keys must still be present: a bundle without
            // otp throws here.
            listOf("fileUri", "otp", "otpType").firstOrNull { !bundle.containsKey(it) }?.let {
                throw IllegalArgumentException("Required argument \"$it\" is missing and does not have an android:defaultValue")
            }
            // BundleCompat reads the Uri in a way that works on old and new platform levels; a
            // present key holding null reaches the throw below.
            val fileUri = BundleCompat.getParcelable(bundle, "fileUri", Uri::class.java)
                ?: throw IllegalArgumentException("Argument \"fileUri\" is marked as non-null but was passed a null value.")
            return VideoPreviewArgs(fileUri, bundle.getString("otp"), bundle.getString("otpType"))
        }
    }
}
