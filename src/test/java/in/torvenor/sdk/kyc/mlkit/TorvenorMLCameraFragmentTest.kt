/*
 * Runs TorvenorMLCameraFragment as the start destination of the workflow graph inside a
 * NavHostFragment, with a fixed screen size and native graphics. open passes the camera arguments,
 * collects every camera_capture result, and gives the camera provider a still JPEG to return.
 * captureAndCrop then walks one capture through the crop activity. The selfie test feeds face
 * frames through FaceDetector.inView and camera.deliverFrame. It checks that liveness prompts come
 * in order and only count while the face is inside the frame. Other tests cover document sides,
 * challenge picking, teardown and back.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import detection.FaceResultStore
import `in`.torvenor.sdk.kyc.cropper.CropImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class TorvenorMLCameraFragmentTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val navHost = NavHostFragment()
    /**
     * Every fileUri the fragment returns through camera_capture, in order; a null entry means the
     * screen closed without a file.
     */
    private val results = ArrayList<Uri?>()
    /**
     * Obtained once through runBlocking; stillPhoto and deliverFrame on it supply the fragment's
     * photos and analysis frames.
     */
    private val camera = runBlocking { ProcessCameraProvider.awaitInstance(activity) }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun view(id: Int): View = navHost.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Counts JPEG_ files in the acme cache folder, giving zero while the folder does not exist;
     * used to detect automatic photos.
     */
    private fun photos() = File(activity.cacheDir, "acme").list()?.count { it.startsWith("JPEG_") } ?: 0

    private fun open(selfie: Boolean, challenges: Int = 0, backRequired: Boolean = false) {
        // The NavHostFragment must be attached before its navController can be used below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, navHost).commitNow()
        val graph = navHost.navController.navInflater.inflate(`in`.torvenor.sdk.R.xml.workflow_graph)
        // The graph comes from the SDK, and its start is moved to the camera so no other screen
        // runs first.
        graph.setStartDestination(R.id.torvenor_ml_camera)
        // These become the start destination's arguments. detectionNumber sets how many liveness
        // challenges are asked, and isbackRequired adds a back-side capture.
        navHost.navController.setGraph(graph, bundleOf(
            "title" to "t", "description" to "", "cameraSide" to 1, "detectionNumber" to challenges,
            "liveness" to selfie, "isSelfie" to selfie, "isbackRequired" to backRequired, "isRetake" to false,
            "isFaceDetection" to selfie, "preFaceDetectMessageOne" to null, "preFaceDetectMessageTwo" to null,
            "subActionDescriptionList" to null
        ))
        // Registered with the activity as lifecycle owner, so results are still collected after
        // the camera screen is removed; it adds one observer to the activity.
        navHost.childFragmentManager.setFragmentResultListener("camera_capture", activity) { _, result ->
            results.add(result.getParcelable("fileUri"))
        }
        // A blank 48 by 64 RGB image encoded as JPEG in memory, returned for every still capture.
        camera.stillPhoto = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(48, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        // Idled twice so that tasks posted while the first pass runs are also done before the test
        // goes on.
        idle()
        idle()
    }

    /** Captures, presses Use this and answers the crop screen with [cropped]; returns its request. */
    private fun captureAndCrop(cropped: Uri): android.content.Intent {
        view(R.id.capture_button).performClick()
        idle()
        view(R.id.btn_use_this).performClick()
        // Use this starts the crop activity for a result; it is answered at once with the given
        // URI, as the crop screen would.
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, android.content.Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped))
        idle()
        return crop
    }

    @Test
    fun aDocumentWithABackSideIsCroppedAtTheCardRatioAndReturnsTheBackCrop() {
        open(selfie = false, backRequired = true)
        // A document with a back side starts on the front.
        assertEquals("Front Side", text(R.id.torvenor_txt_capture))
        val crop = captureAndCrop(Uri.parse("file:///front.jpg"))
        // The crop is fixed to 4 by 2.5, so X over Y read from the extras must be 1.6.
        assertEquals(4f / 2.5f, crop.getFloatExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0f) / crop.getFloatExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 1f))
        assertTrue(crop.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false))
        // The front crop is not returned; the screen moves to the back side, and only the back
        // crop reaches results.
        assertEquals(emptyList<Uri?>(), results)
        assertEquals("Back Side", text(R.id.torvenor_txt_capture))

        captureAndCrop(Uri.parse("file:///back.jpg"))
        assertEquals(listOf(Uri.parse("file:///back.jpg")), results)
    }

    @Test
    fun aSelfieMeetsItsChallengesInOrderOnlyInsideTheFrameThenIsCaptured() {
        // Six challenges are asked, so each of the six prompts below must show up once.
        open(selfie = true, challenges = 6)
        val prompts = ArrayList<String>()
        // Face box that lies inside the capture frame at this screen size; the first frame's box
        // sits higher and does not count.
        val inFrame = Rect(150, 200, 550, 700)
        // yaw, pitch, smile, eyes open; the first frame's face is too high to be inside the frame
        val frames = listOf(
            Rect(150, 50, 550, 550) to floatArrayOf(0f, 0f, 0f, 0.1f), inFrame to floatArrayOf(0f, 0f, 0f, 0.1f),
            inFrame to floatArrayOf(0f, 0f, 0.9f, 0.9f), inFrame to floatArrayOf(-30f, 0f, 0f, 0.9f),
            inFrame to floatArrayOf(0f, 10f, 0f, 0.9f), inFrame to floatArrayOf(0f, -10f, 0f, 0.9f),
            inFrame to floatArrayOf(30f, 0f, 0f, 0.9f), inFrame to floatArrayOf(0f, 0f, 0f, 0.9f)
        )
        // Each frame sets the detector's face, delivers an unrotated 480 by 640 image and lets 1.6
        // seconds pass. It then records the prompt if it changed, along with the photo count.
        val photosAfter = frames.map { (box, v) ->
            FaceDetector.inView = listOf(Face(box, v[1], v[0], v[2], v[3], v[3]))
            camera.deliverFrame(object : ImageProxy {
                override val width = 480
                override val height = 640
                override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
                override fun close() {}
            })
            idle(1600)
            val prompt = text(R.id.torvenor_txt_message)
            if (prompt.isNotEmpty() && prompts.lastOrNull() != prompt) prompts.add(prompt)
            photos()
        }
        // The prompts follow the frames: blink, smile, then head turns right, up, down and left.
        assertEquals(listOf("Blink your eyes", "Smile please", "Look over right shoulder", "Look up side",
            "Look down Side", "Look left Side"), prompts)
        // the blink inside the frame takes the one automatic photo, which only restarts the camera
        assertEquals(listOf(0, 1, 1, 1, 1, 1, 1, 1), photosAfter)
        // The automatic photo does not open the retake layout; the screen still waits for a manual
        // selfie capture.
        assertFalse(view(R.id.lnr_retake_layout).visibility == View.VISIBLE)
        assertEquals("Capture Selfie", text(R.id.torvenor_txt_capture))

        val crop = captureAndCrop(Uri.parse("file:///selfie.jpg"))
        // Selfie crops are not fixed to a ratio.
        assertFalse(crop.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, true))
        assertEquals(listOf(Uri.parse("file:///selfie.jpg")), results)
    }

    @Test
    fun challengesArePickedDistinctAndAllWhenAsManyAreAsked() {
        // The first six liveness types form the pool; picking two, twenty times over, must always
        // give two distinct members of it.
        val all = arrayListOf(*TorvenorMLCameraFragment.LivenessType.values().copyOfRange(0, 6))
        repeat(20) {
            val picked = TorvenorMLCameraFragment().pickRandomChallenges(all, 2)
            assertEquals(2, picked.toSet().size)
            assertTrue(all.containsAll(picked))
        }
        // Asking for as many as the pool holds returns the whole pool in its own order.
        assertEquals(all, TorvenorMLCameraFragment().pickRandomChallenges(all, 6))
    }

    @Test
    fun aClosedSelfieScreenIsNoLongerReachedByTheActivityOrTheFaces() {
        // Baseline count of activity observers before the screen exists.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        open(selfie = true)
        val label = view(R.id.torvenor_txt_capture)
        // Removing the NavHost destroys the camera screen, after which only the results listener
        // from open may remain on the activity.
        activity.supportFragmentManager.beginTransaction().remove(navHost).commitNow()
        // one is the results listener that open sets on the activity
        assertEquals(observers + 1, (activity.lifecycle as LifecycleRegistry).observerCount)
        // A face pushed into the shared FaceResultStore after removal must not change the old
        // label, which stays visible.
        FaceResultStore.getInstance().setFaces(listOf(Face(Rect(150, 200, 550, 700), 0f, 0f, 0f, 0.9f, 0.9f)))
        assertEquals(View.VISIBLE, label.visibility)
    }

    @Test
    fun backReturnsNoFile() {
        open(selfie = false)
        // Back from the camera sends a result with a null fileUri.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf<Uri?>(null), results)
    }
}
