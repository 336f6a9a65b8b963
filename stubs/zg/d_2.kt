// Stand-in for ML Kit's FaceDetector, under the short names the code calls (ML Kit face detection
// is not served). No model runs here: the faces before the lens are the ones the host, standing
// in for the person, puts in inView; process reports those that the options let through.
package zg

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class d_2 internal constructor(private val options: e_2) : AutoCloseable {

    /** process */
    fun v0(image: xg.a_2): Task<List<a_2>> {
        val uprightWidth = if (image.rotationDegrees % 180 == 0) image.width else image.height
        val classify = options.classificationMode == e_2.CLASSIFICATION_MODE_ALL
        return Tasks.forResult(inView
            .filter { it.boundingBox.width() >= options.minFaceSize * uprightWidth }
            .map {
                if (classify) it else a_2(it.boundingBox, it.headEulerAngleX, it.headEulerAngleY, null, null, null)
            })
    }

    override fun close() {}

    companion object {
        /** The faces before the lens now. */
        @Volatile
        @JvmStatic
        var inView: List<a_2> = emptyList()
    }
}
