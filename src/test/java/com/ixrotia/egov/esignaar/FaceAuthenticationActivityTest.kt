/*
 * Drives the face-authentication screen under Robolectric as a user would: type a number, tick the
 * terms box, then answer the permission and capture requests the screen starts. The assertions
 * check toasts, dialogs and which buttons are enabled. The screen is a field built per test
 * instance, so every test method starts with a fresh, resumed activity. A capture is answered by
 * taking the intent the screen started for a result and returning a result whose "response" extra
 * holds the PID XML. Submission goes to a local AuthServer whose url replaces the screen's server
 * URL.
 */
package com.ixrotia.egov.esignaar

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import faceauth.AuthServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uh.BaseActivity

@RunWith(RobolectricTestRunner::class)
class FaceAuthenticationActivityTest {
    /**
     * JUnit creates a new test instance for each test method, so this field gives each test its
     * own activity, already taken through create, start and resume.
     */
    private val screen = Robolectric.buildActivity(FaceAuthenticationActivity::class.java).setup().get()

    private fun agree(number: String) {
        // The text has to be in place before the click, because the checkbox click checks whatever
        // is in the field at that moment.
        screen.aadhaarInput.setText(number)
        screen.termsCheckBox.performClick()
    }

    private fun answerCapture(pid: String?) {
        // Precondition: camera permission is granted and the number is agreed. Otherwise the
        // button starts the permission request instead, and the action assertion below fails. A
        // null pid stands for a capture app that returns no data.
        screen.btnAuthenticate.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals("in.gov.uidai.rdservice.face.CAPTURE", request.intent.action)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("response", pid))
    }

    /**
     * Capture failures are reported in alert dialogs, so tests read the message of the most recent
     * one.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun agreedNumberCapturedFaceIsSubmittedToTheServer() {
        val server = AuthServer()
        try {
            // The URL must be replaced before submitting, or the request would not reach the
            // recording server.
            screen.serverUrl = server.url()
            shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
            agree("123456789012")
            answerCapture("""<PidData><Resp errCode="0" errInfo="Success"/></PidData>""")
            assertTrue(screen.btnSubmit.isEnabled)
            screen.btnSubmit.performClick()
            // Submitting shows a ProgressDialog while the request runs. The loop sleeps and drains
            // the main looper so posted completion work can run, and it stops once the dialog is
            // gone or after 20 s.
            val progress = ShadowAlertDialog.getLatestAlertDialog() as ProgressDialog
            val end = System.currentTimeMillis() + 20_000
            while (progress.isShowing && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Exactly one request must arrive, and its request line must begin with "POST /auth".
            assertEquals(1, server.received.size)
            assertTrue(server.received[0].startsWith("POST /auth"))
            assertEquals("Authentication completed.", ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop()
        }
    }

    @Test
    fun onlyTwelveOrSixteenDigitsCanBeAgreed() {
        // Empty input gets its own toast. Thirteen digits are rejected, and the box stays
        // unchecked.
        agree("")
        assertEquals("Please enter the number.", ShadowToast.getTextOfLatestToast())
        agree("1234567890123")
        assertEquals("Please enter a valid 12 or 16 digit number.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.termsCheckBox.isChecked)
        // Sixteen digits are accepted: Authenticate is enabled and the box is locked against
        // further clicks.
        agree("1234567890123456")
        assertTrue(screen.btnAuthenticate.isEnabled)
        assertFalse(screen.termsCheckBox.isEnabled)
        // Typing a wrong length afterwards withdraws the agreement and unlocks the box.
        screen.aadhaarInput.setText("12345")
        assertFalse(screen.termsCheckBox.isChecked)
        assertTrue(screen.termsCheckBox.isEnabled)
        assertFalse(screen.btnAuthenticate.isEnabled)
        // With no valid agreement in place, Capture only explains what is missing.
        screen.btnCapture.performClick()
        assertEquals("Enter a valid 12 or 16 digit number and agree to the terms.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedOrMissingCaptureKeepsSubmitOff() {
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        agree("123456789012")
        // A non-zero errCode is shown with its code and errInfo. The XML prolog before PidData is
        // accepted.
        answerCapture("""<?xml version="1.0"?><PidData><Resp errCode="720" errInfo="Face not found"/></PidData>""")
        assertEquals("Error Code -: 720\nError Message -: Face not found", dialogMessage())
        answerCapture(null)
        // A null response gives the same message as a missing capture app. After both failures
        // Submit stays off.
        assertEquals("Face Capturing is not available.", dialogMessage())
        assertFalse(screen.btnSubmit.isEnabled)
    }

    @Test
    fun withoutTheCaptureServiceAuthenticateSaysSo() {
        // checkActivities(true) makes Robolectric refuse intents that no installed activity can
        // handle, so the capture launch fails.
        shadowOf(screen.application).checkActivities(true)
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        agree("123456789012")
        screen.btnAuthenticate.performClick()
        assertEquals("Face Capturing is not available.", dialogMessage())
    }

    @Test
    fun captureStartsOnceTheCameraIsGrantedAndADenialIsNotAskedAgain() {
        agree("123456789012")
        screen.btnAuthenticate.performClick()
        // Without the camera permission, Authenticate starts the system permission request instead
        // of the capture.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).nextStartedActivity.action)
        // Empty grant results (an interrupted request) and an explicit denial must both start
        // nothing, under request code 1.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf())
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(screen).nextStartedActivity)
        // Only a grant leads on to the capture intent.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("in.gov.uidai.rdservice.face.CAPTURE", shadowOf(screen).nextStartedActivity.action)
    }
}
