/*
 * Robolectric tests that open the workflow graph's video destination inside a NavHostFragment,
 * feed it frames and faces, and read what it hands back. openCamera shows the window, adds the
 * host, inflates the graph with the camera as start destination and its thirteen arguments, and
 * records every camera_capture fragment result. A face in view shows the record button; recording
 * runs to maxDuration and then the preview opens, whose submit and retake each post one result, as
 * does back on the camera. The last tests check that removal unbinds the camera and stops face
 * updates, and that playback ticks are cancelled.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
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
import kotlinx.coroutines.runBlocking
import navargs.TorvenorVideoFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TorvenorVideoFragmentTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val navHost = NavHostFragment()
    private val results = ArrayList<Bundle>()
    /**
     * One frame object is delivered again and again; close does nothing.
     */
    private val frame = object : ImageProxy {
        override val width = 480
        override val height = 640
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
        override fun close() {}
    }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs what falls due, so the
     * fragment's timers fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun view(id: Int): View = activity.findViewById(id)

    /** Opens the workflow graph's video destination, as the workflow does, in a shown window. */
    private fun openCamera(otpMode: String) {
        // Tells the window's root the app is visible before the camera opens, as on a real screen.
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, navHost).commitNow()
        // The graph lives in res/xml, so R.xml is what the inflater reads.
        val graph = navHost.navController.navInflater.inflate(R.xml.workflow_graph)
        // Starting at the camera makes setGraph's bundle the camera's own arguments.
        graph.setStartDestination(R.id.torvenor_video)
        // All thirteen keys are present, nulls included, so TorvenorVideoFragmentArgs.fromBundle
        // accepts the bundle; maxDuration 2 ends a recording after about two seconds, and
        // titleText 4821 is the OTP the preview shows.
        navHost.navController.setGraph(graph, bundleOf(
            "lensFacing" to 0, "modelName" to "Face_Detection", "otpMode" to otpMode, "titleText" to "4821",
            "otpText" to "Read out the OTP", "otpAudio" to null, "maxDuration" to 2, "buttonText" to "No face",
            "smallInstruction" to "(max 2s)", "userInstructions" to arrayOf("Look up"), "instructionText" to null,
            "instructionKey" to "USER_INSTRUCTION", "displayId" to "Look up"
        ))
        // Registered with the activity as owner, which adds one observer to the activity's
        // lifecycle.
        navHost.childFragmentManager.setFragmentResultListener("camera_capture", activity) { _, result -> results.add(result) }
        idle()
    }

    private fun current() = navHost.childFragmentManager.primaryNavigationFragment

    @Test
    fun aFaceOffersRecordingWhichEndsAtTheLengthAndSubmitHandsTheClipToTheWorkflow() {
        openCamera("otp_text")
        val camera = runBlocking { ProcessCameraProvider.awaitInstance(activity) }
        // Hidden until a face is found.
        assertFalse(view(R.id.fabRecordVideo).isShown)
        // The detector returns this face for every frame from now on.
        FaceDetector.inView = listOf(Face(Rect(100, 100, 300, 350), 0f, 0f, null, null, null))
        camera.deliverFrame(frame)
        idle()
        assertTrue(view(R.id.fabRecordVideo).isShown)

        view(R.id.fabRecordVideo).performClick()
        // 21 steps of 100 ms, a little over the 2 s limit, each with a frame, so recording has
        // ended and the preview is open.
        repeat(2100 / 100) {
            camera.deliverFrame(frame)
            idle(100)
        }
        val preview = current() as TorvenorVideoPreviewFragment
        // The clip is read as text: more than ten lines and a last line such as 2050 end show
        // recording ran to the limit.
        val clip = File(preview.args.fileUri.path!!).readLines()
        assertTrue(clip.size > 10)
        assertTrue(clip.last().matches(Regex("2\\d\\d\\d end")))
        assertEquals("OTP 4821", (view(R.id.txt_prev_otp_torvenor) as android.widget.TextView).text.toString())

        view(R.id.submit_video).performClick()
        idle()
        // Submit posts the very uri the preview showed, with retake false.
        assertEquals(preview.args.fileUri, results.single().getParcelable<Uri>("fileUri"))
        assertFalse(results.single().getBoolean("retake"))
    }

    @Test
    fun retakeFromAPreviewWithoutOtpAsksForANewClip() {
        openCamera("otp_none")
        // The file need not exist: the preview is opened directly and only its buttons are used.
        val clip = Uri.fromFile(File(activity.cacheDir, "clip.mp4"))
        // otpType otp_none hides the OTP row even though an OTP is given.
        navHost.navController.navigate(TorvenorVideoFragmentDirections.actionToVideoPreview(clip, "4821", "otp_none"))
        idle()
        assertFalse(view(R.id.torvenor_lnr_prev_otp).isShown)

        // Retake posts one result with retake true and no uri.
        view(R.id.retake_video).performClick()
        idle()
        assertTrue(results.single().getBoolean("retake"))
        assertNull(results.single().getParcelable<Uri>("fileUri"))
    }

    @Test
    fun theViewfinderIsBoundAndAClosedCameraIsNoLongerReachedByTheActivityOrTheFaces() {
        // Counted before the camera opens, to compare once the host is removed.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        openCamera("otp_text")
        // The preview use case holds a camera, so the viewfinder was bound.
        assertNotNull(ReflectionHelpers.getField<Any?>(ReflectionHelpers.getField<Any>(current(), "previewUseCase"), "camera"))
        val record = view(R.id.fabRecordVideo)
        activity.supportFragmentManager.beginTransaction().remove(navHost).commitNow()
        // one is the results listener that openCamera sets on the activity
        assertEquals(observers + 1, (activity.lifecycle as LifecycleRegistry).observerCount)
        // Faces set after removal do not reach the removed fragment: its record button stays gone.
        FaceResultStore.getInstance().setFaces(listOf(Face(Rect(100, 100, 300, 350), 0f, 0f, null, null, null)))
        assertEquals(View.GONE, record.visibility)
    }

    @Test
    fun thePlaybackTicksEndWhenTheClipIsPreparedAgainAndWhenBackLeavesThePreview() {
        openCamera("otp_none")
        navHost.navController.navigate(TorvenorVideoFragmentDirections.actionToVideoPreview(Uri.fromFile(File(activity.cacheDir, "clip.mp4")), "4821", "otp_none"))
        idle()
        val preview = current() as TorvenorVideoPreviewFragment
        // The shadow exposes the listener the fragment set, so preparation can be run without a
        // real clip.
        val prepared = shadowOf(view(R.id.video_view) as android.widget.VideoView).onPreparedListener
        prepared.onPrepared(null)
        // Handler and runnable of the first preparation, kept to check the second one cancelled
        // them.
        val first = preview.handler to preview.runnable
        prepared.onPrepared(null)
        assertFalse(first.first.hasCallbacks(first.second))
        // A primary host takes back presses from the activity's dispatcher.
        activity.supportFragmentManager.beginTransaction().setPrimaryNavigationFragment(navHost).commitNow()
        // Back pops the preview; its ticks must stop then too.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(preview.handler.hasCallbacks(preview.runnable))
    }

    @Test
    fun backOnTheCameraReportsNoClip() {
        openCamera("otp_text")
        // Back on the camera posts one result whose fileUri key is present but null.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(results.single().containsKey("fileUri"))
        assertNull(results.single().getParcelable<Uri>("fileUri"))
    }
}
