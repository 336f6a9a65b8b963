/*
 * Runs ML Kit face detection on camera frames as a VisionProcessorBase subclass. process hands
 * each image to the ML Kit client; drawFaces records the detected faces in FaceResultStore and
 * adds one FaceGraphic per face to the overlay. On failure the store is cleared. stop closes the
 * client.
 */
package app.camera

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import detection.FaceResultStore
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

class FaceDetector
    (context: Context, options: FaceDetectorOptions?) :
    VisionProcessorBase<List<Face>>(context) {
    private val detector: com.google.mlkit.vision.face.FaceDetector

    override fun process(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun stop() {
        super.stop()
        detector.close()
    }

    // Clearing the store on failure keeps earlier faces from being read as results for the current
    // frame.
    override fun onError(e: Exception) {
        Log.e("Acme", "Face detection failed $e")
        FaceResultStore.getInstance().clear()
    }

    override fun drawFaces(faces: List<Face>, graphicOverlay: GraphicOverlay) {
        FaceResultStore.getInstance().setFaces(faces)
        for (i in faces.indices) {
            val face: Face = faces.get(i)
            val faceGraphic = FaceGraphic(graphicOverlay, face)
            graphicOverlay.add(faceGraphic)
        }
    }

    // With no options given, the client classifies faces with every classification and tracks them
    // across frames.
    init {
        var options: FaceDetectorOptions? = options
        if (options == null) {
            options = FaceDetectorOptions.Builder()
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .enableTracking()
                .build()
        }

        detector = FaceDetection.getClient(options)
    }
}
