// Stand-in for ML Kit's FaceDetectorOptions and its Builder, under the short names the code
// calls (ML Kit face detection is not served). Modes: 1 is NONE or FAST, 2 is ALL or ACCURATE.
package zg

class e_2 private constructor(
    val performanceMode: Int,
    val classificationMode: Int,
    val landmarkMode: Int,
    val minFaceSize: Float,
    val trackingEnabled: Boolean
) {
    class a_2 {
        private var performanceMode = 1
        private var classificationMode = 1
        private var landmarkMode = 1
        private var minFaceSize = 0.1f
        private var trackingEnabled = false

        /** build */
        fun a() = e_2(performanceMode, classificationMode, landmarkMode, minFaceSize, trackingEnabled)

        /** enableTracking */
        fun b() = apply { trackingEnabled = true }

        /** setClassificationMode */
        fun c(mode: Int) = apply { classificationMode = mode }

        /** setPerformanceMode */
        fun d(mode: Int) = apply { performanceMode = mode }

        /** setMinFaceSize: the least face width, as a share of the image's width */
        fun f(size: Float) = apply { minFaceSize = size }

        /** setLandmarkMode */
        fun g(mode: Int) = apply { landmarkMode = mode }
    }

    companion object {
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
