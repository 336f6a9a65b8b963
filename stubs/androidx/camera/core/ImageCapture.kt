// Stand-in for CameraX's ImageCapture use case (CameraX is not served): takePicture writes the
// still photo of the camera it is bound to (the one the host handed in) to the given file, as
// it was handed in.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture private constructor(val captureMode: Int) : UseCase() {

    fun takePicture(
        outputFileOptions: OutputFileOptions,
        executor: Executor,
        callback: OnImageSavedCallback
    ) {
        val photo = camera?.stillPhoto
        if (photo == null) {
            val error = if (camera == null) ImageCaptureException.ERROR_CAMERA_CLOSED
                else ImageCaptureException.ERROR_CAPTURE_FAILED
            val message = if (camera == null) "Not bound to a valid Camera" else "The camera took no photo"
            executor.execute { callback.onError(ImageCaptureException(error, message, null)) }
            return
        }
        try {
            // Writes the host's bytes unchanged and ignores the metadata; CameraX records the
            // metadata's horizontal reversal in the saved file.
            outputFileOptions.file.writeBytes(photo)
            executor.execute { callback.onImageSaved(OutputFileResults(Uri.fromFile(outputFileOptions.file))) }
        } catch (e: IOException) {
            executor.execute {
                callback.onError(ImageCaptureException(ImageCaptureException.ERROR_FILE_IO, "Cannot save the photo", e))
            }
        }
    }

    class Metadata {
        var isReversedHorizontal = false
    }

    class OutputFileOptions private constructor(val file: File, val metadata: Metadata) {
        class Builder(private val file: File) {
            private var metadata = Metadata()
            fun setMetadata(metadata: Metadata) = apply { this.metadata = metadata }
            fun build() = OutputFileOptions(file, metadata)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        /**
         * Defaults to 0 here; CameraX's builder defaults to CAPTURE_MODE_MINIMIZE_LATENCY.
         */
        private var captureMode = 0

        fun setCaptureMode(captureMode: Int) = apply { this.captureMode = captureMode }
        fun build() = ImageCapture(captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
