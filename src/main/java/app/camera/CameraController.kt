package app.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.config.CameraMode
import app.image.ImageCompressor
import app.vision.ImageProcessingException
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * CameraController manages the camera functionality, including preview, image analysis,
 * and photo capture. It provides methods for starting, stopping the camera, and taking photos.
 *
 * @param builder A Builder instance to configure the camera settings.
 */
class CameraController private constructor(builder: Builder) {
    /**
     * The `!!` here and on the next lines make build() throw NullPointerException unless context,
     * cameraId and graphicOverlay were all set on the Builder.
     */
    val context = builder.context!!
    private val detectionType = builder.detectionType
    private val cameraId = builder.cameraId!!
    private val graphicOverlay = builder.graphicOverlay!!
    private var previewView = builder.previewView

    private val contourMode = builder.contourMode
    private val classificationMode = builder.classificationMode
    val cameraProvider = builder.cameraProvider
    val cameraListener = builder.cameraListener

    private var preview: Preview? = null

    private var cameraSelector: CameraSelector? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageProcessor: VisionProcessorBase<*>? = null
    private var imageCapture: ImageCapture? = null

    private var firstFrame = false
    private var outputFile: File? = null

    init {
        CameraPrefs.configure(context, builder.isCameraLivePort, CameraMode.DEFAULT)
    }

    /**
     * Binds the image analysis use case to the camera.
     */
    @SuppressLint("NewApi")
    private fun bindImageAnalysis() {
        val cameraProvider = this.cameraProvider ?: return

        // Old analysis, processor and capture are torn down first, so calling start() again does
        // not leave a stale analyzer running beside the new one.
        if (imageAnalysis != null) cameraProvider.unbind(imageAnalysis)
        imageProcessor?.stop()
        if (imageCapture != null) cameraProvider.unbind(imageCapture)

        // "NOT_REQUIRED" yields a null processor but analysis is still bound. Any other unknown
        // type is logged, and the method returns before capture and analysis are built, so
        // onCameraBound never fires.
        imageProcessor = try {
            when (detectionType) {
                "Face_Detection" -> FaceDetector(
                    context,
                    CameraPrefs.createDetectorOptions(context, classificationMode)
                )

                "NOT_REQUIRED" -> {
                    Log.e("Acme", "Not_Required")
                    null
                }

                else -> throw IllegalStateException("Invalid model name")
            }
        } catch (e: Exception) {
            Log.e("Acme", "Can not create image processor: $detectionType", e)
            return
        }
        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        // Falls back to 360x480 when CameraPrefs has no target resolution.
        val builder = CameraPrefs.getMaxAnalysisSize(context)?.let {
            ImageAnalysis.Builder().setTargetResolution(it)
        } ?: run {
            ImageAnalysis.Builder().setTargetResolution(Size(360, 480))
        }
        imageAnalysis = builder.build()
        // Makes the next analyzed frame push its size to the overlay once per bind.
        firstFrame = true

        imageAnalysis?.setAnalyzer(ContextCompat.getMainExecutor(context)) { image: ImageProxy ->
            analyzeImage(image)
        }

        // Relies on bindPreview having set cameraSelector, so start() must run bindPreview first.
        // A missing listener throws here.
        cameraListener!!.onCameraBound(cameraProvider, cameraSelector!!, imageCapture!!, imageAnalysis!!)
    }

    /**
     * Analyzes images using the configured image processor.
     *
     * @param image The image proxy to analyze.
     */
    private fun analyzeImage(image: ImageProxy) {
        if (firstFrame) {
            // cameraId is used as the CameraX lens-facing value, where 0 is the front lens, whose
            // image is mirrored.
            val isImageFlipped = cameraId == 0
            val rotationDegrees = image.imageInfo.rotationDegrees
            // At 90 or 270 degrees the buffer is sideways, so width and height are swapped to
            // match the upright view. For example, a 640x480 buffer at 90 degrees is sized as
            // 480x640.
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                graphicOverlay.setImageSourceInfo(
                    image.width, image.height, isImageFlipped
                )
            } else {
                graphicOverlay.setImageSourceInfo(
                    image.height, image.width, isImageFlipped
                )
            }
            firstFrame = false
        }
        try {
            // With "NOT_REQUIRED" the processor is null, so it must not be called; the frame is
            // closed here instead, so the analysis goes on delivering frames.
            if (detectionType != "NOT_REQUIRED") {
                imageProcessor!!.processImage(image, graphicOverlay)
            } else {
                image.close()
            }
        } catch (e: ImageProcessingException) {
            cameraListener!!.onError(e.localizedMessage)
        }
    }

    /**
     * Binds the preview use case to the camera.
     */
    private fun bindPreview() {
        try {
            Log.d("TAG", "bindPreviewUseCase: $cameraProvider $preview")
            cameraSelector = CameraSelector.Builder().requireLensFacing(cameraId).build()
            val cameraProvider =
                this.cameraProvider ?: return

            // Unbinds the previous preview before it is replaced, so it is not bound twice.
            if (preview != null) {
                cameraProvider.unbind(preview)
        }

            preview = Preview.Builder().build()
            preview!!.setSurfaceProvider(previewView!!.surfaceProvider)
            cameraListener!!.onPreviewBound(cameraProvider, cameraSelector!!, preview!!)
        }catch (e:Exception){
            throw e
        }
    }

    /**
     * Loads and configures a Bitmap from the given URI.
     *
     * @param uri The URI of the image.
     * @return The loaded Bitmap.
     */
    private fun loadBitmap(uri: Uri): Bitmap {
        // ImageDecoder exists only from API 28, so older releases use MediaStore.getBitmap.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        } else {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                configureDecoder(decoder)
            }
        }
    }

    /**
     * Configures the decoder for ImageDecoder.
     *
     * @param decoder The ImageDecoder instance.
     */
    private fun configureDecoder(decoder: ImageDecoder) {
        // A sample size of 1 decodes at full resolution. Mutable is required because ImageDecoder
        // otherwise returns an immutable bitmap.
        decoder.setTargetSampleSize(1)
        decoder.setMutableRequired(true)
    }

    /**
     * Creates a temporary file for the captured photo.
     *
     * @return A File object representing the temporary file.
     */
    private fun createOutputFile(): File? {
        return try {
            // The name has one-second resolution. createTempFile adds a unique suffix, so two
            // captures in the same second still get different files.
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "JPEG_" + timeStamp + "_"
            val storageDir = File(context.cacheDir.path + File.separator + "acme")
            if (!storageDir.exists()) {
                // mkdir creates only the last directory level, which is enough because cacheDir
                // already exists.
                storageDir.mkdir()
            }
            File.createTempFile(imageFileName, ".JPEG", storageDir)
        } catch (e: IOException) {
            // On IOException the listener gets the error and the caller receives null.
            cameraListener?.onError(e.message)
            null
        }
    }

    /**
     * Saves the photo at the given URI as JPEG to the output file.
     *
     * @param selectedPhotoUri The URI of the captured photo.
     */
    fun saveCompressedPhoto(selectedPhotoUri: Uri) {
        // Re-encodes the image at the URI as JPEG quality 100 into outputFile. IOExceptions are
        // only printed, and the stream is closed in every case.
        var fos: FileOutputStream? = null
        try {
            val bitmap = loadBitmap(selectedPhotoUri)

            fos = FileOutputStream(outputFile)

            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts the camera by binding preview and image analysis.
     */
    fun start() {
        try {
            bindPreview()
            bindImageAnalysis()
        }catch (e:Exception){
            throw e
        }
    }

    /**
     * Stops the image processor.
     */
    fun stop() {
        imageProcessor?.stop()
    }

    /**
     * Takes a photo and saves it to a temporary file.
     */
    fun takePhoto() {
        // Each capture gets a fresh file, replacing the previous one; without one nothing is taken.
        val photoFile = createOutputFile() ?: return
        outputFile = photoFile

        val imageCapture = this.imageCapture ?: return
        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = cameraId == 0
        }
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build()
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(context), // Executor
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(
                    outputFileResults: ImageCapture.OutputFileResults
                ) {
                    // A later takePhoto may have replaced outputFile meanwhile: this capture's file
                    // is put back for the steps below.
                    outputFile = photoFile
                    val output = outputFileResults.savedUri
                    // When no URI is returned, the re-encode step is skipped and the file written
                    // by CameraX is passed on unchanged.
                    if (output != null) {
                        saveCompressedPhoto(output)
                    } else {
                        Log.v("TAG", "onImageSaved: Failed to get image")
                    }
                    // If compression fails, outputFile keeps its current file and that file is
                    // still delivered.
                    try {
                        outputFile = ImageCompressor(context).compress(outputFile)
                    } catch (e: Exception) {
                        Log.e("Image_error", "compression not done")
                    }
                    val savedUri = Uri.fromFile(outputFile)

                    // Preview and analysis stop after every capture, so start() must be called
                    // again before another photo. imageCapture stays bound.
                    cameraProvider?.unbind(preview, imageAnalysis)

                    cameraListener?.onImageSaved(savedUri)
                }

                override fun onError(
                    exc: ImageCaptureException
                ) {
                    Log.e("Acme", "Photo capture failed: ${exc.message}", exc)
                    // exc.message may be null, which is why the listener accepts String?.
                    cameraListener?.onError(exc.message)
                }
            })
    }

    /**
     * Interface for listening to camera events.
     */
    interface CameraListener {
        fun onImageSaved(uri: Uri)
        fun onError(errorMessage: String?)
        fun onPreviewBound(
            cameraProvider: ProcessCameraProvider,
            cameraSelector: CameraSelector,
            preview: Preview
        )

        fun onCameraBound(
            cameraProvider: ProcessCameraProvider,
            cameraSelector: CameraSelector,
            imageCapture: ImageCapture,
            imageAnalysis: ImageAnalysis
        )
    }

    /**
     * Builder class for configuring and creating a CameraController instance.
     */
    data class Builder(
        var context: Context? = null,
        var detectionType: String? = null,
        var cameraId: Int? = null,
        var graphicOverlay: GraphicOverlay? = null,
        var previewView: PreviewView? = null,
        var landmark: Int? = null,
        var contourMode: Int? = null,
        var classificationMode: Int? = null,
        var performanceMode: Int? = null,
        var cameraProvider: ProcessCameraProvider? = null,
        var mActivity: AppCompatActivity? = null,
        var cameraListener: CameraListener? = null,
        var isCameraLivePort: Boolean? = null
    ) {
        fun setContext(context: Context) = apply { this.context = context }
        fun setDetectionType(detectionType: String) = apply { this.detectionType = detectionType }
        fun setCameraId(cameraId: Int) = apply { this.cameraId = cameraId }
        fun setGraphicOverlay(graphicOverlay: GraphicOverlay) =
            apply { this.graphicOverlay = graphicOverlay }

        fun setPreviewView(previewView: PreviewView) = apply { this.previewView = previewView }

        fun setClassificationMode(classificationMode: Int) =
            apply { this.classificationMode = classificationMode }

        fun setCameraProvider(cameraProvider: ProcessCameraProvider) =
            apply { this.cameraProvider = cameraProvider }

        fun setCameraListener(cameraListener: CameraListener) =
            apply { this.cameraListener = cameraListener }

        fun setCameraLivePort(cameraLivePort: Boolean) =
            apply { this.isCameraLivePort = cameraLivePort }

        fun build() = CameraController(this)
    }

    companion object
}
