// Stand-in for CameraX's VideoCapture use case (CameraX is not served). A device is not rebuilt:
// while it records, each frame the host, standing in for the lens, hands to
// ProcessCameraProvider.deliverFrame is written to the output file as a line "<ms from the start>
// <width>x<height> <rotation>"; stopRecording writes the last line "<ms from the start> end", closes
// the file and reports its uri.
package androidx.camera.core

import android.net.Uri
import android.os.SystemClock
import android.util.Size
import java.io.File
import java.io.IOException
import java.io.Writer
import java.util.concurrent.Executor

class VideoCapture private constructor(
    val targetRotation: Int,
    val targetResolution: Size?,
    val cameraSelector: CameraSelector?,
    val videoFrameRate: Int
) : UseCase() {
    private class Recording(
        val file: File, val writer: Writer, val startedAt: Long,
        val executor: Executor, val callback: OnVideoSavedCallback
    )

    private var recording: Recording? = null

    fun startRecording(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnVideoSavedCallback) {
        if (camera == null) {
            executor.execute { callback.onError(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null) }
            return
        }
        if (recording != null) {
            executor.execute { callback.onError(ERROR_RECORDING_IN_PROGRESS, "It is already recording", null) }
            return
        }
        val file = outputFileOptions.file
        try {
            recording = Recording(file, file.bufferedWriter(), SystemClock.elapsedRealtime(), executor, callback)
        } catch (e: IOException) {
            executor.execute { callback.onError(ERROR_FILE_IO, "Cannot write the video", e) }
        }
    }

    /** The camera sees a frame: while recording, it goes into the file. */
    internal fun record(image: ImageProxy) {
        val recording = recording ?: return
        val time = SystemClock.elapsedRealtime() - recording.startedAt
        recording.writer.write("$time ${image.width}x${image.height} ${image.imageInfo.rotationDegrees}\n")
    }

    /** Ends the recording, if there is one, and reports the saved file. */
    fun stopRecording() {
        val recording = recording ?: return
        this.recording = null
        try {
            recording.writer.use { it.write("${SystemClock.elapsedRealtime() - recording.startedAt} end\n") }
            recording.executor.execute { recording.callback.onVideoSaved(OutputFileResults(Uri.fromFile(recording.file))) }
        } catch (e: IOException) {
            recording.executor.execute { recording.callback.onError(ERROR_FILE_IO, "Cannot write the video", e) }
        }
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnVideoSavedCallback {
        fun onVideoSaved(outputFileResults: OutputFileResults)
        fun onError(videoCaptureError: Int, message: String, cause: Throwable?)
    }

    class Builder {
        private var targetRotation = 0
        private var targetResolution: Size? = null
        private var cameraSelector: CameraSelector? = null
        private var videoFrameRate = 30

        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun setTargetResolution(resolution: Size) = apply { targetResolution = resolution }
        fun setCameraSelector(cameraSelector: CameraSelector) = apply { this.cameraSelector = cameraSelector }
        fun setVideoFrameRate(frameRate: Int) = apply { videoFrameRate = frameRate }
        fun build() = VideoCapture(targetRotation, targetResolution, cameraSelector, videoFrameRate)
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 2
        const val ERROR_RECORDING_IN_PROGRESS = 3
    }
}
