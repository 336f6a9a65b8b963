/*
 * Drives the workflow graph's camera destination with a fixed still photo and scripted faces, and
 * prints what each step shows. open() builds a bare activity and hosts a NavHostFragment whose
 * graph starts at the camera destination. It records any "camera_capture" fragment result in
 * returned. document(), selfie() and backPress() each begin with open(). workflow() instead
 * launches TorvenorActivity and reaches the camera through WorkflowFragment's file chooser. run()
 * sets camera.stillPhoto before any scenario, since every capture saves that photo, and the mode
 * property picks the scenarios.
 */
package examples

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.R
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.cropper.CropImage
import `in`.torvenor.sdk.kyc.cropper.CropImageActivity
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import `in`.torvenor.sdk.kyc.workflow.ui.WorkflowFragment
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The host's part of the photo camera: opens TorvenorMLCameraFragment, the workflow graph's
 * camera destination, with arguments from the command, plays the camera (the photo, and in selfie
 * mode the faces of each frame from a file) and the user's taps, and prints the prompts, the
 * capture, the crop and the camera_capture result the workflow hands to the page's file callback;
 * in the workflow mode the page's own file request goes through WorkflowFragment.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CameraExample {
    /**
     * Replaced by each open() and by workflow(); view(), text() and shown() read the latest
     * navHost, so they only work after one of those has run.
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var navHost: NavHostFragment
    /**
     * Set only by the camera_capture listener; document() reads it to decide whether a second
     * capture is needed.
     */
    private var returned = false
    /**
     * Fetched once, blocking, when the test instance is created; frame() pushes frames through it
     * and run() sets its stillPhoto.
     */
    private val camera = runBlocking { ProcessCameraProvider.awaitInstance(RuntimeEnvironment.getApplication()) }

    /**
     * An unset or empty property falls back to the default, so -Dtitle= with no value behaves like
     * no title property at all.
     */
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /**
     * Runs main-looper tasks due within ms of fake time; with 0 only tasks already due run, while
     * idle(1600) also lets tasks delayed up to 1.6 s fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun view(id: Int): View = navHost.requireView().findViewById(id)

    /**
     * Line breaks become spaces so each printed value stays on one output line.
     */
    private fun text(id: Int) = (view(id) as TextView).text.toString().replace("\n", " ")

    private fun shown(id: Int) = view(id).visibility == View.VISIBLE

    /** Opens the camera destination as the workflow does, and listens for its result. */
    private fun open(args: Bundle) {
        // Each call builds a fresh activity, so no fragment or view model state carries over from
        // an earlier scenario.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ViewModelProvider(activity)[TorvenorViewModel::class.java].config = TorvenorConfig()
        navHost = NavHostFragment()
        // commitNow attaches navHost at once, so its navController is ready for the inflate and
        // setGraph below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, navHost).commitNow()
        val graph = navHost.navController.navInflater.inflate(R.xml.workflow_graph)
        graph.setStartDestination(R.id.torvenor_ml_camera)
        // Passing args to setGraph hands them to the start destination, the camera, as its
        // arguments.
        navHost.navController.setGraph(graph, args)
        // Reset here so a result from an earlier scenario is not counted for this one.
        returned = false
        // The listener uses the activity as lifecycle owner, so results are delivered only while
        // it is at least started; a result without fileUri prints "no file".
        navHost.childFragmentManager.setFragmentResultListener("camera_capture", activity) { _, result ->
            returned = true
            println("camera_capture -> file callback gets ${result.getParcelable<Uri>("fileUri") ?: "no file"}")
        }
        // Idled twice so tasks posted while the first pass runs are also run before the caller
        // reads the views.
        idle()
        idle()
    }

    /**
     * With no properties, a document run gets title "Document", detectionNumber 2, isbackRequired
     * true and cameraSide 1, while a selfie gets cameraSide 0 and liveness, isSelfie and
     * isFaceDetection set; a challenges value that is not an integer makes toInt throw
     * NumberFormatException.
     */
    private fun args(selfie: Boolean) = bundleOf(
        "title" to prop("title", if (selfie) "Selfie" else "Document"),
        "description" to prop("description", if (selfie) "Keep your face in the circle" else "Place the card in the frame"),
        "cameraSide" to if (selfie) 0 else 1,
        "detectionNumber" to prop("challenges", "2").toInt(),
        "liveness" to selfie,
        "isSelfie" to selfie,
        "isbackRequired" to prop("backRequired", "true").toBoolean(),
        "isRetake" to false,
        "isFaceDetection" to selfie,
        "preFaceDetectMessageOne" to prop("message1", "No face found"),
        "preFaceDetectMessageTwo" to prop("message2", "Look into the camera"),
        "subActionDescriptionList" to null
    )

    /** Presses capture, then Use this, then crops on the crop screen and hands its result back. */
    private fun captureAndCrop() {
        view(R.id.capture_button).performClick()
        idle()
        println("capture -> photo saved, review shown: ${shown(R.id.lnr_retake_layout)}")
        view(R.id.btn_use_this).performClick()
        idle()
        // Consumes the recorded start; null means Use this opened no crop screen, and the method
        // stops after printing.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return println("crop -> not opened")
        val crop = request.intent
        // Extras the intent lacks print as 0.0 and false.
        println("crop -> screen opened, aspect ${crop.getFloatExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0f)}:" +
            "${crop.getFloatExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0f)}, fixed ${crop.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)}")
        // The crop screen is built from the very intent the camera started, so it sees the same
        // image and crop options.
        val cropScreen = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
        cropScreen.findViewById<View>(R.id.torvenor_crop_done).performClick()
        val result = shadowOf(cropScreen).resultIntent
        // Throws if the crop result carries no uri.
        val cropped = CropImage.getActivityResult(result).uri!!
        val size = android.graphics.BitmapFactory.decodeFile(cropped.path).let { "${it.width}x${it.height}" }
        println("crop -> ${if (shadowOf(cropScreen).resultCode == Activity.RESULT_OK) "OK" else "cancelled"}, $size image $cropped")
        // Passing the original request intent with the crop screen's code and data lets the result
        // reach the fragment that started the crop.
        shadowOf(activity).receiveResult(crop, shadowOf(cropScreen).resultCode, result)
        idle()
    }

    /**
     * When no camera_capture result has come after the first photo, the destination is still
     * waiting for another, so the instruction is printed again and one more capture made; there
     * are at most two attempts.
     */
    private fun document() {
        println("== document")
        open(args(selfie = false))
        println("instruction: ${text(R.id.torvenor_txt_capture)}")
        captureAndCrop()
        if (!returned) {
            println("instruction: ${text(R.id.torvenor_txt_capture)}")
            captureAndCrop()
        }
    }

    private fun selfie() {
        println("== selfie, ${prop("challenges", "2")} challenges")
        open(args(selfie = true))
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Files in cacheDir/acme are counted before and after each frame; a rise is reported as an
        // automatic photo.
        val photos = File(activity.cacheDir, "acme")
        // The default face box, used until a frames line with nine or more columns replaces it; a
        // replacement stays for later lines.
        var box = Rect(150, 200, 550, 700)
        var prompt = ""
        var instruction = ""
        for (line in File(prop("frames", "src/examples/camera-frames.txt")).readLines()) {
            // Text after # is dropped and the rest split on whitespace into floats, so "0 5 0.9 1
            // 1 100 150 500 650 # turn" gives nine values: columns 0 to 4 are printed as yaw,
            // pitch, smile and the two eyes, and 5 to 8 become Rect(100, 150, 500, 650).
            val v = line.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toFloat() }
            // Blank, comment-only and short lines are skipped; a value that is not a number makes
            // toFloat throw.
            if (v.size < 5) continue
            if (v.size >= 9) box = Rect(v[5].toInt(), v[6].toInt(), v[7].toInt(), v[8].toInt())
            val before = photos.list()?.size ?: 0
            frame(Face(box, v[1], v[0], v[2], v[3], v[4]))
            idle()
            // Vibration is read right after the frame's tasks and then cancelled, so each frame's
            // buzz is judged on its own.
            val met = shadowOf(vibrator).isVibrating
            vibrator.cancel()
            // 1.6 s of fake time lets delayed work started by the frame run before the photo count
            // and texts are read.
            idle(1600)
            print("frame yaw ${v[0]} pitch ${v[1]} smile ${v[2]} eyes ${v[3]}/${v[4]}:")
            if (met) print(" challenge met (buzz);")
            if ((photos.list()?.size ?: 0) > before) print(" automatic photo taken, camera restarted;")
            // prompt and instruction keep the last printed texts, so each is printed only when it
            // changes; an empty message is never printed.
            if (text(R.id.torvenor_txt_message).let { it.isNotEmpty() && it != prompt }) print(" prompt \"${text(R.id.torvenor_txt_message).also { prompt = it }}\";")
            if (text(R.id.torvenor_txt_capture) != instruction) print(" instruction \"${text(R.id.torvenor_txt_capture).also { instruction = it }}\";")
            println()
        }
        // After the frames a manual capture is made only if the capture button is visible and
        // enabled.
        if (shown(R.id.capture_button) && view(R.id.capture_button).isEnabled) captureAndCrop()
        else println("capture -> the capture button is not offered")
    }

    /** A frame from the front lens with one face before it. */
    private fun frame(face: Face) {
        // The face list is set before the frame is delivered, so it is in place when the frame is
        // processed; the frame is 480x640 with rotation 0 and close() does nothing.
        FaceDetector.inView = listOf(face)
        camera.deliverFrame(object : ImageProxy {
            override val width = 480
            override val height = 640
            override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
            override fun close() {}
        })
    }

    /** The page's file input asks the workflow for a photo taken with the camera. */
    private fun workflow() {
        println("== workflow: the page asks for a photo")
        // Camera permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(TorvenorActivity::class.java, workflowIntent()).setup().get()
        idle()
        // first() throws NoSuchElementException if the activity holds no NavHostFragment or the
        // host holds no WorkflowFragment.
        navHost = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().first()
        val workflow = navHost.childFragmentManager.fragments.filterIsInstance<WorkflowFragment>().first()
        (shadowOf(workflow.binding!!.webView).getJavascriptInterface("androidKycListener") as AndroidKycListener)
            .sendCameraState(JSONObject().put("type", "IMAGE").put("title", prop("title", "Selfie"))
                .put("description", prop("description", "Keep your face in the circle")).toString())
        workflow.onShowFileChooser(ValueCallback { println("page's file callback gets ${it?.toList()}") }, FileRequest("image/*", true))
        idle()
        idle()
        // displayName has the form package:id/name, so the part after '/' is the destination's
        // bare resource name.
        println("camera opened (${navHost.navController.currentDestination?.displayName?.substringAfter('/')}): " +
            "instruction \"${text(R.id.torvenor_txt_capture)}\", capture offered: ${shown(R.id.capture_button)}")
        // One face with zero angles and no smile or eye values.
        frame(Face(Rect(150, 200, 550, 700), 0f, 0f, null, null, null))
        idle()
        println("face in the frame: instruction \"${text(R.id.torvenor_txt_capture)}\", capture offered: ${shown(R.id.capture_button)}")
        view(R.id.capture_button).performClick()
        idle()
        println("capture -> photo saved, review shown: ${shown(R.id.lnr_retake_layout)}")
        view(R.id.btn_use_this).performClick()
        idle()
    }


    private fun backPress() {
        // Opens the document camera and presses back; only the camera_capture listener can print
        // anything afterwards.
        println("== back press")
        open(args(selfie = false))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun run() {
        // A readable file at the photo property is used as is; otherwise a 960x1280 JPEG is drawn
        // with a filled rectangle at x 200 to 760 and y 300 to 980 (fillRect takes width 560 and
        // height 680).
        camera.stillPhoto = File(prop("photo", "")).takeIf { it.isFile }?.readBytes() ?: ByteArrayOutputStream().also {
            val image = BufferedImage(960, 1280, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(0x3366AA); fillRect(200, 300, 560, 680) }
            ImageIO.write(image, "jpg", it)
        }.toByteArray()
        // Any mode other than all, document, selfie, workflow or back runs no scenario.
        val mode = prop("mode", "all")
        if (mode == "all" || mode == "document") document()
        if (mode == "all" || mode == "selfie") selfie()
        if (mode == "all" || mode == "workflow") workflow()
        if (mode == "all" || mode == "back") backPress()
    }
}
