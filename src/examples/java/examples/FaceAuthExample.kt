/*
 * Drives FaceAuthenticationActivity against a local AuthServer whose URL is passed as a system
 * property. The test types each number and ticks the terms box when it allows. It presses
 * authenticate, grants the camera, then answers the capture request first with an error PID and
 * then, after a second authenticate, with a success PID. submit and capture are pressed last.
 * Toasts are printed only when new, and the server is stopped even if a step throws.
 */
package examples

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.ixrotia.egov.esignaar.FaceAuthenticationActivity
import faceauth.AuthServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uh.BaseActivity

/**
 * A host app's part in face authentication: it starts FaceAuthenticationActivity against a stand-in
 * server on 127.0.0.1, types numbers and agrees, grants the camera, answers the face capture
 * service's intent with PID XML, and presses submit and capture.
 * Inputs (system properties): numbers (comma-separated, typed in turn; an empty item types nothing),
 * pidError and pidSuccess (the capture service's answers).
 */
@RunWith(RobolectricTestRunner::class)
class FaceAuthExample {
    /**
     * The default list types an empty string, then values of 4, 13, 12 (with a letter), 12 and 16
     * characters.
     */
    private val numbers = (System.getProperty("numbers") ?: ",1234,1234567890123,12345678901a,123456789012,1234567890123456").split(",")
    private val pidError = System.getProperty("pidError")
        ?: """<?xml version="1.0"?><PidData><Resp errCode="730" errInfo="Capture timed out"/></PidData>"""
    private val pidSuccess = System.getProperty("pidSuccess")
        ?: """<?xml version="1.0"?><PidData><Resp errCode="0" errInfo="Success"/><Data type="X">BASE64DATA</Data></PidData>"""
    /**
     * How many toasts have already been reported.
     */
    private var toasts = 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the latest toast only if the count grew since the last call, so each toast is
     * printed once; otherwise null.
     */
    private fun newToast(): String? =
        if (ShadowToast.shownToastCount() > toasts) ShadowToast.getTextOfLatestToast().also { toasts = ShadowToast.shownToastCount() } else null

    /**
     * The latest alert dialog's message, or null when none was shown.
     */
    private fun dialog(): String? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() }

    /**
     * Call only after a capture request is pending; it is consumed and answered RESULT_OK with the
     * PID XML in the "response" extra.
     */
    private fun answerCapture(activity: FaceAuthenticationActivity, pid: String) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("response", pid))
        idle()
        println("  answered $pid\n  dialog: ${dialog()}; submit enabled: ${activity.btnSubmit.isEnabled}")
    }

    private fun press(activity: FaceAuthenticationActivity, server: AuthServer, button: String) {
        // Only server messages arriving after this count are printed for this press.
        val before = server.received.size
        (if (button == "submit") activity.btnSubmit else activity.btnCapture).performClick()
        val progress = ShadowAlertDialog.getLatestAlertDialog() as? ProgressDialog
        println("$button pressed: progress shown: ${progress?.isShowing}")
        val end = System.currentTimeMillis() + 20_000
        // While the progress dialog shows, the looper is idled every 50 ms for at most 20 s, so
        // work finishing off the main thread can post its result.
        while (progress?.isShowing == true && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        server.received.drop(before).forEach { println("  server received: $it") }
        val result = shadowOf(activity).resultIntent
        println("  progress shown: ${progress?.isShowing}; toast: ${newToast()}; result: code ${shadowOf(activity).resultCode}, " +
            "extras ${result?.extras?.keySet()}; finishing: ${activity.isFinishing}")
    }

    @Test
    fun run() {
        val server = AuthServer()
        // The server URL is set before the activity is built.
        System.setProperty(BaseActivity.SERVER_URL_PROPERTY, server.url())
        try {
            val activity = Robolectric.buildActivity(FaceAuthenticationActivity::class.java).setup().get()
            idle()
            println("opened: terms dialog \"${dialog()}\"; authenticate enabled: ${activity.btnAuthenticate.isEnabled}, submit enabled: ${activity.btnSubmit.isEnabled}")
            for (number in numbers) {
                activity.aadhaarInput.setText(number)
                // The user ticks the box when it can be ticked: agreeing locks it.
                if (activity.termsCheckBox.isEnabled) activity.termsCheckBox.performClick()
                idle()
                println("typed \"$number\" (${number.length}) and agreed: toast: ${newToast()}; agreed: ${activity.termsCheckBox.isChecked}, " +
                    "checkbox enabled: ${activity.termsCheckBox.isEnabled}, authenticate enabled: ${activity.btnAuthenticate.isEnabled}")
            }
            activity.btnAuthenticate.performClick()
            println("authenticate pressed: permission asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            // Request code 1 and the granted result are passed straight to the activity, as the
            // system would after the permission prompt.
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
            // peek leaves the capture request recorded, so answerCapture can still consume it.
            val capture = shadowOf(activity).peekNextStartedActivityForResult()
            println("camera granted: capture intent ${capture.intent.action} (request code ${capture.requestCode}) with request:\n" +
                capture.intent.getStringExtra("request"))
            answerCapture(activity, pidError)
            // A second authenticate starts a new capture request for the success answer.
            activity.btnAuthenticate.performClick()
            answerCapture(activity, pidSuccess)
            press(activity, server, "submit")
            press(activity, server, "capture")
        } finally {
            // Runs even when a step throws, so the server never outlives the test.
            server.stop()
        }
    }
}
