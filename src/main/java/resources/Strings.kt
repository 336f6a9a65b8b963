/*
 * Collects the resource ids of the camera settings' preference keys; a caller resolves each with
 * getString to get the key.
 */
package resources

/** The preference keys of the camera settings, as string resource ids. */
object Strings {
    @JvmField val targetAnalysisSizePrefKey = R.string.pref_key_camera_target_analysis_size
    @JvmField val contourModePrefKey = R.string.pref_key_face_detection_contour_mode
    @JvmField val landmarkModePrefKey = R.string.pref_key_face_detection_landmark_mode
    @JvmField val classificationModePrefKey = R.string.pref_key_face_detection_classification_mode
    @JvmField val trackingPrefKey = R.string.pref_key_face_detection_face_tracking
    @JvmField val minFaceSizePrefKey = R.string.pref_key_face_detection_min_face_size
    @JvmField val liveViewportPrefKey = R.string.pref_key_camera_live_viewport
}
