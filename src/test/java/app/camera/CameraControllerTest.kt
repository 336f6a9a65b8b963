/*
 * Robolectric tests that drive CameraController against a camera provider whose still photo and
 * frames the test supplies, checking what reaches the listener and the face store. startController
 * builds a controller with no live viewport, a listener that records saved uris and turns any
 * reported error into an AssertionError, and binds the use cases to the test activity. Each test
 * then takes a photo or delivers a frame and idles the main looper so that posted work runs before
 * the checks.
 */
package app.camera

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import detection.FaceResultStore
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import camera.CameraProviderViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraControllerTest {
    /**
     * setup() takes the activity to resumed, so bindToLifecycle below binds to a started
     * lifecycle.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The provider arrives through LiveData once the main looper runs its queued work, so the
     * looper is idled before value is read; value!! fails the test if it never came.
     */
    private val provider = CameraProviderViewModel(activity.application).cameraProviderLiveData
        .also { shadowOf(Looper.getMainLooper()).idle() }.value!!
    private val saved = ArrayList<Uri>()

    private fun startController(detectionType: String, classificationMode: Int) = CameraController.Builder()
        .setContext(activity).setCameraId(1).setGraphicOverlay(GraphicOverlay(activity, null))
        .setPreviewView(PreviewView(activity)).setDetectionType(detectionType).setCameraProvider(provider)
        .setCameraLivePort(false).setClassificationMode(classificationMode)
        .setCameraListener(object : CameraController.CameraListener {
            override fun onImageSaved(uri: Uri) { saved.add(uri) }
            // Throwing here fails the test at the very call that reports an error.
            override fun onError(errorMessage: String?) = throw AssertionError(errorMessage)
            override fun onPreviewBound(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, preview: Preview) =
                cameraProvider.bindToLifecycle(activity, cameraSelector, preview)
            override fun onCameraBound(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector,
                                       imageCapture: ImageCapture, imageAnalysis: ImageAnalysis) =
                cameraProvider.bindToLifecycle(activity, cameraSelector, imageCapture, imageAnalysis)
        }).build().apply { start() }

    @Test
    fun takePhotoSavesTheCameraPhotoAsACompressedJpeg() {
        // What the provider gives as the captured image: a 40×30 JPEG.
        provider.stillPhoto = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        startController("NOT_REQUIRED", 1).takePhoto()
        // Lets the posted save callback run before saved is read.
        shadowOf(Looper.getMainLooper()).idle()

        // single() also checks that exactly one uri was saved.
        val file = File(saved.single().path!!)
        assertTrue(file.name.startsWith("compressed_JPEG_"))
        val bitmap = BitmapFactory.decodeFile(file.path)
        // Compression keeps the pixel size: 40×30 in, 40×30 out.
        assertEquals(40 to 30, bitmap.width to bitmap.height)
    }

    @Test
    fun aPhotoWithNoFileToSaveToIsReportedToTheListener() {
        // Puts an empty file named acme in the cache before the controller starts; takePhoto is
        // expected to report an error because of it.
        File(activity.cacheDir, "acme").writeText("")
        // the listener's onError throws, so an error reported to it leaves takePhoto as an AssertionError
        org.junit.Assert.assertThrows(AssertionError::class.java) { startController("NOT_REQUIRED", 1).takePhoto() }
    }

    @Test
    fun inLivenessModeTheFacesOfAFrameReachTheScreenWithEyeAndSmileValues() {
        val seen = ArrayList<List<Face>>()
        val screen = object : FaceResultStore.Listener {
            override fun onFacesDetected(faces: List<Face>) { seen.add(faces) }
        }
        // FaceResultStore is a process-wide instance, so this listener stays registered after the
        // test.
        FaceResultStore.getInstance().register(screen)
        // The detector returns this face for any frame; the assertion reads -30, 0.9, 0.1 and 0.2
        // back as head Y angle, smile and left and right eye.
        FaceDetector.inView = listOf(Face(Rect(100, 150, 300, 400), 2f, -30f, 0.9f, 0.1f, 0.2f))
        // A minimal 480×640 frame at rotation 0; close does nothing as no buffer is held.
        val frame = object : ImageProxy {
            override val width = 480
            override val height = 640
            override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
            override fun close() {}
        }
        // Classification mode 2 is ML Kit's CLASSIFICATION_MODE_ALL, which yields the eye and
        // smile probabilities; the photo tests pass 1, CLASSIFICATION_MODE_NONE.
        startController("Face_Detection", 2)
        provider.deliverFrame(frame)
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one delivery holding exactly one face.
        val face = seen.single().single()
        assertEquals(listOf(-30f, 0.9f, 0.1f, 0.2f),
            listOf(face.headEulerAngleY, face.smilingProbability, face.leftEyeOpenProbability, face.rightEyeOpenProbability))
    }
}
