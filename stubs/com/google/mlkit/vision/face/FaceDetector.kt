// Stand-in for ML Kit's FaceDetector (ML Kit face detection is not served). No model runs here:
// the faces before the lens are the ones the host, standing in for the person, puts in inView;
// process reports those that the options let through.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : AutoCloseable {

    /**
     * Answers with a finished task built from inView and ignores the pixels; ML Kit runs a model
     * and completes later.
     */
    fun process(image: InputImage): Task<List<Face>> {
        val uprightWidth = if (image.rotationDegrees % 180 == 0) image.width else image.height
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        return Tasks.forResult(inView
            .filter { it.boundingBox.width() >= options.minFaceSize * uprightWidth }
            .map {
                if (classify) it else Face(it.boundingBox, it.headEulerAngleX, it.headEulerAngleY, null, null, null)
            })
    }

    override fun close() {}

    companion object {
        /** The faces before the lens now. */
        @Volatile
        @JvmStatic
        var inView: List<Face> = emptyList()
    }
}
