/*
 * Reads the video camera's thirteen arguments out of a navigation bundle into one value.
 * fromBundle first rejects a bundle that lacks any key, then reads each key by its type.
 * KycNavDirections.videoCaptureDirections writes these same keys, so a key renamed in one place
 * must be renamed in the other.
 */
package navargs

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The video camera's arguments, as the workflow graph's torvenor_video destination gives them.
 * Every argument must be in the bundle, as none has a default; a key that holds null gives null.
 */
data class TorvenorVideoFragmentArgs(
    val lensFacing: Int,
    val modelName: String?,
    val otpMode: String?,
    val titleText: String?,
    val otpText: String?,
    val otpAudio: String?,
    val maxDuration: Int,
    val buttonText: String?,
    val smallInstruction: String?,
    val userInstructions: Array<String>?,
    val instructionText: String?,
    val instructionKey: String?,
    val displayId: String?
) : NavArgs {
    companion object {
        /**
         * The keys checked for presence; a key added to the class must be added here too, or a
         * bundle without it passes the check and is read as 0 or null.
         */
        private val names = listOf(
            "lensFacing", "modelName", "otpMode", "titleText", "otpText", "otpAudio", "maxDuration",
            "buttonText", "smallInstruction", "userInstructions", "instructionText", "instructionKey", "displayId"
        )

        @JvmStatic
        fun fromBundle(bundle: Bundle): TorvenorVideoFragmentArgs {
            // Set before any read so that arrays and parcelables in the bundle unparcel with this
            // module's classes.
            bundle.classLoader = TorvenorVideoFragmentArgs::class.java.classLoader
            // Only the first missing key is named: a bundle lacking both otpMode and displayId
            // reports otpMode.
            names.firstOrNull { !bundle.containsKey(it) }?.let {
                throw IllegalArgumentException("Required argument \"$it\" is missing and does not have an android:defaultValue")
            }
            // Presence is all that was checked: getInt gives 0 for a key holding null or a
            // non-int, and getString gives null for a non-string.
            return TorvenorVideoFragmentArgs(
                bundle.getInt("lensFacing"),
                bundle.getString("modelName"),
                bundle.getString("otpMode"),
                bundle.getString("titleText"),
                bundle.getString("otpText"),
                bundle.getString("otpAudio"),
                bundle.getInt("maxDuration"),
                bundle.getString("buttonText"),
                bundle.getString("smallInstruction"),
                bundle.getStringArray("userInstructions"),
                bundle.getString("instructionText"),
                bundle.getString("instructionKey"),
                bundle.getString("displayId")
            )
        }
    }
}
