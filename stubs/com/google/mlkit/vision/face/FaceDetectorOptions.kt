// Stand-in for ML Kit's FaceDetectorOptions and its Builder (ML Kit face detection is not served).
package com.google.mlkit.vision.face

/**
 * The FaceDetector here reads only the classification mode and minimum face size; ML Kit also
 * honours performance, landmark and tracking settings.
 */
class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val classificationMode: Int,
    val landmarkMode: Int,
    val minFaceSize: Float,
    val trackingEnabled: Boolean
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var landmarkMode = LANDMARK_MODE_NONE
        private var minFaceSize = 0.1f
        private var trackingEnabled = false

        fun build() = FaceDetectorOptions(performanceMode, classificationMode, landmarkMode, minFaceSize, trackingEnabled)

        fun enableTracking() = apply { trackingEnabled = true }

        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }

        /** The least face width, as a share of the image's width. */
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
