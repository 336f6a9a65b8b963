/*
 * Sends each camera frame to the subclass's detector and draws the results on the overlay.
 * processImage passes the frame's width, height and rotation to process. The success, failure and
 * completion listeners all run on the main executor, so overlay changes and onError happen on the
 * main thread. After stop, every later frame is closed and rejected with ImageProcessingException.
 */
package app.camera

import android.content.Context
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import app.vision.ImageProcessingException
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/**
 * Runs a detector over camera frames: each frame's results replace what the overlay showed, and
 * the frame is closed once its results are in.
 */
abstract class VisionProcessorBase<T>(context: Context) {
    private val executor = ContextCompat.getMainExecutor(context)
    /**
     * Set only by stop and never cleared, so a stopped processor rejects every frame that follows.
     */
    private var isShutdown = false

    protected abstract fun process(image: InputImage): Task<T>

    protected abstract fun onError(e: Exception)

    protected abstract fun drawFaces(faces: T, graphicOverlay: GraphicOverlay)

    fun processImage(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        if (isShutdown) {
            // The frame is closed before the throw, so a rejected frame is still released.
            image.close()
            throw ImageProcessingException("The processor is stopped")
        }
        // The complete listener closes the frame whether detection succeeded or failed.
        process(InputImage(image.width, image.height, image.imageInfo.rotationDegrees))
            .addOnSuccessListener(executor) { results ->
                graphicOverlay.clear()
                // The overlay was cleared just before this call, so it shows only this frame's
                // results; postInvalidate then schedules a redraw.
                drawFaces(results, graphicOverlay)
                graphicOverlay.postInvalidate()
            }
            .addOnFailureListener(executor) { e -> onError(e) }
            .addOnCompleteListener(executor) { image.close() }
    }

    open fun stop() {
        isShutdown = true
    }
}
