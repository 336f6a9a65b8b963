package app.camera

import android.content.Context
import android.util.Log
import cd.l_2
import detection.FaceResultStore
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import zg.a_2
import zg.c_2
import zg.d_2
import zg.e_2

class FaceDetector
    (context: Context, options: e_2?) :
    VisionProcessorBase<List<a_2>>(context) {
    private val detector: d_2

    override fun process(image: xg.a_2): l_2<List<a_2>> {
        return detector.v0(image)
    }

    override fun stop() {
        super.stop()
        // The base class is stopped before the detector is closed.
        detector.close()
    }

    override fun onError(e: Exception) {
        Log.e("Acme", "Face detection failed $e")
        // Clears stored faces on failure so results from an earlier frame are not read as current.
        FaceResultStore.getInstance().clear()
    }

    override fun drawFaces(faces: List<a_2>, graphicOverlay: GraphicOverlay) {
        // The store is updated before drawing, even for an empty list, so it always reflects the
        // latest frame.
        FaceResultStore.getInstance().setFaces(faces)
        for (i in faces.indices) {
            val face: a_2 = faces.get(i)
            val faceGraphic = FaceGraphic(graphicOverlay, face)
            graphicOverlay.add(faceGraphic)
        }
    }

    companion object {
    }

    init {
        var options: e_2? = options
        // A null options argument falls back to the default detector settings built here.
        if (options == null) {
            options = e_2.a_2()
                .c(2)
                .b()
                .a()
        }

        detector = c_2.a(options)
    }
}
