/*
 * Holds the arguments a camera screen receives through navigation and rebuilds them from a Bundle.
 * fromBundle reads each of the twelve keys in turn and throws IllegalArgumentException at the
 * first one that is absent, so a caller must put every key, even when its value is null. The keys
 * are plain strings that must match the names the sender writes. toString prints every field, with
 * the string array shown element by element.
 */
package app.camera

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * As a data class, the generated equals and hashCode compare subActionDescriptionList by array
 * reference, so two instances holding arrays with the same contents are not equal.
 */
data class CameraFragmentArgs(
    val title: String?,
    val description: String?,
    val cameraSide: Int,
    val detectionNumber: Int,
    val liveness:Boolean,
    val isSelfie:Boolean,
    val isbackRequired:Boolean,
    val isRetake:Boolean,
    val isFaceDetection:Boolean,
    val preFaceDetectMessageOne:String?,
    val preFaceDetectMessageTwo:String?,
    val subActionDescriptionList:Array<String>?
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CameraFragmentArgs {
            // Sets the Bundle's class loader to this class's loader before any value is read, so
            // stored values are unpacked with the app's classes.
            bundle.classLoader = CameraFragmentArgs::class.java.classLoader
            val __title: String?

            if (bundle.containsKey("title")) {
                // containsKey only checks that the key exists, so a key stored with a null value
                // passes the check and yields null, which the nullable String field accepts.
                __title = bundle.getString("title")
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does " + "not have an android:defaultValue")
            }
            val __description: String?
            if (bundle.containsKey("description")) {
                __description = bundle.getString("description")
            } else {
                throw IllegalArgumentException("Required argument \"description\" is missing and does " + "not have an android:defaultValue")
            }
            val __cameraSide: Int

            if (bundle.containsKey("cameraSide")) {
                // Bundle.getInt returns 0 when the key holds a value of another type, so a
                // mistyped cameraSide becomes 0 instead of throwing.
                __cameraSide = bundle.getInt("cameraSide")
            } else {
                throw IllegalArgumentException("Required argument \"cameraSide\" is missing and does " + "not have an android:defaultValue")
            }
            val __detectionNumber: Int

            if (bundle.containsKey("detectionNumber")) {
                __detectionNumber = bundle.getInt("detectionNumber")
            } else {
                throw IllegalArgumentException("Required argument \"detectionNumber\" is missing and does " + "not have an android:defaultValue")
            }
            val __liveness: Boolean

            if (bundle.containsKey("liveness")) {
                // getBoolean likewise falls back to false when the stored value is not a Boolean.
                __liveness = bundle.getBoolean("liveness")
            } else {
                throw IllegalArgumentException("Required argument \"liveness\" is missing and does " + "not have an android:defaultValue")
            }
            val __isSelfie: Boolean

            if (bundle.containsKey("isSelfie")) {
                __isSelfie = bundle.getBoolean("isSelfie")
            } else {
                throw IllegalArgumentException("Required argument \"isSelfie\" is missing and does " + "not have an android:defaultValue")
            }
            val __isbackRequired: Boolean

            if (bundle.containsKey("isbackRequired")) {
                __isbackRequired = bundle.getBoolean("isbackRequired")
            } else {
                throw IllegalArgumentException("Required argument \"isbackRequired\" is missing and does " + "not have an android:defaultValue")
            }
            val __isRetake: Boolean

            if (bundle.containsKey("isRetake")) {
                __isRetake = bundle.getBoolean("isRetake")
            } else {
                throw IllegalArgumentException("Required argument \"isRetake\" is missing and does " + "not have an android:defaultValue")
            }

            val __isFaceDetection: Boolean

            if (bundle.containsKey("isFaceDetection")) {
                __isFaceDetection = bundle.getBoolean("isFaceDetection")
            } else {
                throw IllegalArgumentException("Required argument \"isFaceDetection\" is missing and does " + "not have an android:defaultValue")
            }

            val __preFaceDetectMessageOne: String?

            if (bundle.containsKey("preFaceDetectMessageOne")) {
                __preFaceDetectMessageOne = bundle.getString("preFaceDetectMessageOne")
            } else {
                throw IllegalArgumentException("Required argument \"preFaceDetectMessageOne\" is missing and does " + "not have an android:defaultValue")
            }

            val __preFaceDetectMessageTwo: String?

            if (bundle.containsKey("preFaceDetectMessageTwo")) {
                __preFaceDetectMessageTwo = bundle.getString("preFaceDetectMessageTwo")
            } else {
                throw IllegalArgumentException("Required argument \"preFaceDetectMessageTwo\" is missing and does " + "not have an android:defaultValue")
            }

            val __subActionDescriptionList: Array<String>?

            if (bundle.containsKey("subActionDescriptionList")) {
                // getStringArray returns null if the key holds null or a non-array value, which
                // the nullable Array field allows.
                __subActionDescriptionList = bundle.getStringArray("subActionDescriptionList")
            } else {
                throw IllegalArgumentException("Required argument \"subActionDescriptionList\" is missing and does " + "not have an android:defaultValue")
            }


            // The values are passed by position, so their order must follow the constructor's
            // parameter list exactly.
            return CameraFragmentArgs(
                __title,
                __description,
                __cameraSide,
                __detectionNumber,
                __liveness,
                __isSelfie,
                __isbackRequired,
                __isRetake,
                __isFaceDetection,
                __preFaceDetectMessageOne,
                __preFaceDetectMessageTwo,
                __subActionDescriptionList
            )
        }
    }


    /**
     * contentToString prints the array's elements, and prints "null" when the array itself is
     * null.
     */
    override fun toString(): String {
        return "TorvenorMLCameraFragmentArgs(" +
                "title=" + title + ", description=" + description + ", cameraSide=" + cameraSide +
                ", detectionNumber=" + detectionNumber +
                ", liveness=" + liveness +
                ", isSelfie=" + isSelfie +
                ", isbackRequired=" + isbackRequired +
                ", isRetake=" + isRetake +
                ", isFaceDetection=" + isFaceDetection +
                ", preFaceDetectMessageOne=" + preFaceDetectMessageOne +
                ", preFaceDetectMessageTwo=" + preFaceDetectMessageTwo +
                ", subActionDescriptionList=" + subActionDescriptionList.contentToString() +
                ")"
    }
}
