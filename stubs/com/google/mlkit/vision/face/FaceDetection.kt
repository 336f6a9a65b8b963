// Stand-in for ML Kit's FaceDetection (ML Kit face detection is not served): makes a detector.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
