/*
 * Reads and writes the camera's settings in the app's default SharedPreferences, using keys taken
 * from string resources. createDetectorOptions turns the stored tracking and minimum face size
 * values, plus the classification mode passed in, into ML Kit FaceDetectorOptions. The live
 * viewport flag is written by configure and read by isLiveViewportEnabled, so a value set by one
 * is what the other returns.
 */
package app.camera

import android.content.Context
import android.util.Size
import androidx.preference.PreferenceManager
import app.config.CameraMode
import resources.Strings
import com.google.mlkit.vision.face.FaceDetectorOptions

class CameraPrefs {
    companion object CameraPrefsCompanion {

        /**
         * Size.parseSize expects text like "640x480"; a missing preference (null) or a malformed
         * value throws, and the catch turns any such failure into a null result.
         */
        fun getMaxAnalysisSize(context: Context): Size? {
            val key = context.getString(Strings.targetAnalysisSizePrefKey)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return try {
                Size.parseSize(prefs.getString(key, null))
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Integer preferences are stored as strings, so the default is turned into text and the
         * result parsed back, e.g. a stored "2" gives 2; a non-numeric stored value throws
         * NumberFormatException.
         */
        private fun getPrefInt(context: Context, prefKeyResId: Int, defaultValue: Int): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            val key = context.getString(prefKeyResId)
            val intPrefString = prefs.getString(key, defaultValue.toString())
            return intPrefString!!.toInt()
        }

         fun createDetectorOptions(
            context: Context,
            classificationMode: Int?
        ): FaceDetectorOptions {
            // The stored mode preferences are read, but the builder below uses fixed modes.
            val contourModeInt: Int =
                getPrefInt(context, Strings.contourModePrefKey, FaceDetectorOptions.CONTOUR_MODE_NONE)
            val landmarkModeInt: Int =
                getPrefInt(context, Strings.landmarkModePrefKey, FaceDetectorOptions.LANDMARK_MODE_ALL)
            val classificationModeInt: Int =
                getPrefInt(context, Strings.classificationModePrefKey, FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            val prefs =
                PreferenceManager.getDefaultSharedPreferences(context)
            val trackingEnabled =
                prefs.getBoolean(context.getString(Strings.trackingPrefKey), false)
            // A stored value such as "0.15" gives 0.15f, and the default "0.1" applies when
            // nothing is stored; non-numeric text throws.
            val minimumFaceSizeFloat =
                prefs.getString(context.getString(Strings.minFaceSizePrefKey), "0.1")!!.toFloat()
            val performanceModeInt: Int =
                FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE

            val optionsBuilder = FaceDetectorOptions.Builder()
            // classificationMode must not be null, or the !! throws.
            optionsBuilder.setPerformanceMode(performanceModeInt)
                .setClassificationMode(classificationMode!!)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setMinFaceSize(minimumFaceSizeFloat)

            if (trackingEnabled) {
                optionsBuilder.enableTracking()
            }
            return optionsBuilder.build()
        }

        /**
         * Returns false until a value has been stored under the live viewport key.
         */
        fun isLiveViewportEnabled(context: Context): Boolean{
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val key = context.getString(Strings.liveViewportPrefKey)
            return prefs.getBoolean(key, false)
        }

        /**
         * Stores whether the camera runs in live (liveness) mode. DEFAULT, the only mode, keeps the
         * stored detection settings.
         */
        fun configure(context: Context, livePort: Boolean?, mode: CameraMode) {
            // A null livePort writes nothing, so the earlier stored value stays in effect.
            putBooleanPref(context, livePort, Strings.liveViewportPrefKey)
        }

        /**
         * apply() commits the change to memory at once and writes it to disk in the background; a
         * null value leaves the preference untouched.
         */
        fun putBooleanPref(context: Context, value: Boolean?, prefKeyResId: Int) {
            if (value != null) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                prefs.edit()
                    .putBoolean(context.getString(prefKeyResId), value)
                    .apply()
            }
        }
    }
}
