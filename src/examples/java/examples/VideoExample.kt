/*
 * Runs the video step of the workflow end to end in one Robolectric test. The activity is built
 * and its window made visible, then the workflow's page listener gets a VIDEO camera state
 * followed by a file-chooser request. record feeds face frames through the camera provider and
 * steps the looper at 24 frames per second until navigation leaves the recording screen. preview
 * then plays the media player's part. The order is record, preview, retake, record, preview,
 * submit, and every helper needs activity and workflow to have been set in run.
 */
package examples

import android.Manifest
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.widget.Chronometer
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import camerasdk.R
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import `in`.torvenor.sdk.kyc.workflow.ui.WorkflowFragment
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The host's part of the video camera: the page asks the workflow for a video with the OTP and
 * instructions from the command; the host stands in for the lens (frames with a face), the user
 * (record, retake, play, seek, submit) and the media player (the clip's length), and prints what the
 * screens showed and what reached the page's file callback.
 * Inputs (system properties): otpMode, otp, otpText, instructions (split by |), length (seconds),
 * message1, message2.
 */
@RunWith(RobolectricTestRunner::class)
class VideoExample {
    /**
     * An empty property counts as unset.
     */
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /**
     * Obtained once when the instance is built, blocking until awaitInstance completes. record
     * pushes frames through it with deliverFrame.
     */
    private val provider = runBlocking { ProcessCameraProvider.awaitInstance(RuntimeEnvironment.getApplication()) }
    private lateinit var activity: TorvenorActivity
    private lateinit var workflow: WorkflowFragment

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Searches the whole activity. An id missing from the current screen yields null, and the
     * caller then fails on it.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Newlines become " | ", so multi-line texts print on one line.
     */
    private fun text(id: Int) = view<TextView>(id).text.toString().replace("\n", " | ")

    private fun shown(id: Int) = view<View>(id).isShown

    /**
     * Keeps the part of the display name after the first '/'. For example, "pkg:id/torvenor_video"
     * becomes "torvenor_video", which record compares against.
     */
    private fun screen() = workflow.findNavController().currentDestination?.displayName?.substringAfter('/')

    /** A frame from the front lens, upright once turned by 270 degrees. */
    private val frame = object : ImageProxy {
        override val width = 640
        override val height = 480
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 270 }
        override fun close() {}
    }

    /** The page's camera state for a video, from the command. */
    private fun cameraState() = JSONObject()
        .put("type", "VIDEO")
        .put("description", prop("description", "Record a short video"))
        .put("method", prop("otpMode", "otp_text"))
        .put("otp", prop("otp", "4821"))
        .put("video_length", prop("length", "5").toInt())
        .put("sub_actions", JSONArray(prop("instructions", "Look into the camera|Read the OTP aloud").split("|")
            .map { JSONObject().put("type", "USER_INSTRUCTION").put("description", it) }))
        .put("kycMessagingConstants", JSONObject()
            .put("otpText", prop("otpText", "Please read out this OTP"))
            .put("otpAudio", prop("otpText", "Please read out this OTP"))
            .put("preFaceDetect", JSONObject()
                .put("message1", prop("message1", "No face found, look into the camera"))
                .put("message2", prop("message2", "(max ${prop("length", "5")}s)"))))
        .toString()

    /** Faces come before the lens until the record button is offered; the user presses it and the length runs out. */
    private fun record() {
        println("camera opened (${screen()}): message \"${text(R.id.txt_button_msg)}\", record offered: ${shown(R.id.fabRecordVideo)}")
        // One face with a fixed box is set on the detector before the first frame arrives.
        FaceDetector.inView = listOf(Face(Rect(120, 160, 360, 440), 0f, 0f, null, null, null))
        provider.deliverFrame(frame)
        idle()
        println("face seen: OTP shown ${shown(R.id.torvenor_lnr_otp)}: \"${text(R.id.txt_call_otp)}\" \"${text(R.id.txt_otp_torvenor)}\"")
        println("  instructions shown ${shown(R.id.torvenor_txt_user_instruction)}: \"${text(R.id.torvenor_txt_user_instruction)}\"")
        println("  small instruction \"${text(R.id.torvenor_txt_small_instruction)}\", record offered: ${shown(R.id.fabRecordVideo)}")
        view<View>(R.id.fabRecordVideo).performClick()
        var elapsed = 0L
        // Frames arrive every 1000 / 24 = 41 ms of looper time until the destination is no longer
        // torvenor_video. 60 s of looper time is the cap if it never leaves.
        while (screen() == "torvenor_video" && elapsed < 60_000) {
            provider.deliverFrame(frame)
            idle(1000L / 24)
            elapsed += 1000L / 24
            // Prints once, on the first step at or after one second. With 41 ms steps elapsed
            // reaches 1025, the only value in [1000, 1041).
            if (elapsed in 1000L until 1000L + 1000L / 24) {
                println("recording: chronometer ${view<Chronometer>(R.id.chronometer).text} ${text(R.id.txt_chronometer_total)}, " +
                    "record button enabled: ${view<View>(R.id.fabRecordVideo).isEnabled}")
            }
        }
    }

    /** The media player reads the clip, knows its length and says it is prepared. */
    private fun preview(): VideoView {
        val video = view<VideoView>(R.id.video_view)
        // The video URI points to a text file. All its lines but one are counted as frames, and
        // the last line is printed.
        val clip = File(Uri.parse(shadowOf(video).videoURIString).path!!).readLines()
        println("preview (${screen()}) of ${shadowOf(video).videoURIString}: ${clip.size - 1} frames, last \"${clip.last()}\"")
        // The duration is the integer before the first space of the last line. A clip whose last
        // line does not start with an integer fails here.
        shadowOf(video).setDuration(clip.last().substringBefore(' ').toInt())
        // The prepared listener receives null in place of a MediaPlayer.
        shadowOf(video).onPreparedListener.onPrepared(null)
        println("  OTP row shown ${shown(R.id.torvenor_lnr_prev_otp)}: \"${text(R.id.txt_prev_otp_torvenor)}\", " +
            "times ${text(R.id.txt_current_time)} / ${text(R.id.txt_total_time)}")
        view<View>(R.id.imagePlay).performClick()
        val seekBar = view<SeekBar>(R.id.player_seekbar)
        // Touch start and stop are sent around the change, so the listener sees a user drag.
        // Progress is set to half of max in between.
        shadowOf(seekBar).onSeekBarChangeListener.onStartTrackingTouch(seekBar)
        seekBar.progress = seekBar.max / 2
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // One second of looper time lets the playback updates run before the times are printed.
        idle(1000)
        println("  play pressed, playing ${video.isPlaying}; seek to the middle: times ${text(R.id.txt_current_time)} / ${text(R.id.txt_total_time)}")
        return video
    }

    @Test
    fun run() {
        // Both permissions are granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(TorvenorActivity::class.java, workflowIntent()).setup().get()
        // What the window manager tells a window when it shows: Robolectric's leaves windows hidden,
        // and a hidden chronometer does not tick.
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        idle()
        // first() throws if no NavHostFragment sits at the activity's top level or none of its
        // children is a WorkflowFragment.
        val navHost = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().first()
        workflow = navHost.childFragmentManager.fragments.filterIsInstance<WorkflowFragment>().first()
        val page = shadowOf(workflow.binding!!.webView).getJavascriptInterface("androidKycListener") as AndroidKycListener

        // The camera state goes in before the file-chooser request.
        page.sendCameraState(cameraState())
        workflow.onShowFileChooser(ValueCallback { println("page's file callback: ${it?.toList()}") }, FileRequest("video/*", true))
        idle()
        record()
        preview()
        // Retake leads back to recording, so record and preview run a second time.
        view<View>(R.id.retake_video).performClick()
        idle()
        println("retake: back to ${screen()}")
        record()
        preview()
        // After submit, the page's file callback above prints what it was handed.
        view<View>(R.id.submit_video).performClick()
        idle()
        println("submit: back to ${screen()}")
    }

}
