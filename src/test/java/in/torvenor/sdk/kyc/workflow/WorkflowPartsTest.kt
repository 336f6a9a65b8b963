/*
 * Unit checks for the workflow's data pieces, under Robolectric. They cover state objects parsed
 * from page JSON with defaults for absent or unreadable values. They also cover the directions to
 * the camera with the arguments it reads back, UPI response parsing into a status and details, and
 * the JSON and package lists built for UPI apps.
 */
package `in`.torvenor.sdk.kyc.workflow

import app.camera.CameraFragmentArgs
import upi.TransactionStatus
import kj.UpiAppInfo
import kj.UpiAppUtils
import kj.UpiResponseParser
import nj.KycNavDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkflowPartsTest {

    @Test
    fun stateObjectsKeepDefaultsForWhatIsMissingOrUnreadable() {
        // Keys present are read, message keeps its default, and text that is not JSON leaves
        // screen at Not available.
        val state = TorvenorStateObject("""{"screen":"selfie","state_code":"S1","step":"2"}""")
        assertEquals("selfie|S1|2|An error occured", "${state.screen}|${state.stateCode}|${state.step}|${state.message}")
        assertEquals("Not available", TorvenorStateObject("not json").screen)

        // Only sub-actions typed USER_INSTRUCTION, in any letter case, enter the list, and the
        // last such description becomes type_instruction_description.
        val camera = TorvenorCameraStateObject(
            """{"title":"Selfie","video_length":15,"method":"otp_text","sub_actions":[
              {"type":"USER_INSTRUCTION","description":"Look up"},{"type":"OTHER","description":"x"},
              {"type":"user_instruction","description":"Smile"}],
              "kycMessagingConstants":{"otpText":"Read it","preFaceDetect":{"message1":"No face"}}}"""
        )
        assertEquals(listOf("Look up", "Smile"), camera.userInstructionList)
        assertEquals("Smile", camera.type_instruction_description)
        assertEquals(15, camera.video_length)
        assertEquals("Read it|No face|null", "${camera.otpTextMessage}|${camera.preFaceDetectMessageOne}|${camera.preFaceDetectMessageTwo}")

        // a sub-action without a type ends parsing: later keys keep their defaults
        val cut = TorvenorCameraStateObject("""{"sub_actions":[{"description":"a"}],"kycMessagingConstants":{"otpText":"t"}}""")
        assertNull(cut.otpTextMessage)
    }

    @Test
    fun imageDirectionsCarryWhatTheCameraArgumentsRead() {
        val action = KycNavDirections.imageCaptureDirections(
            "Selfie", "Look straight", 0, 1, false, true, false, false, true, "m1", "m2", arrayOf("Smile")
        )
        // The camera arguments read back from the direction's bundle keep every value in order, as
        // their toString shows.
        val args = CameraFragmentArgs.fromBundle(action.arguments)
        assertEquals(zi.R.id.torvenor_ml_camera, action.actionId)
        assertEquals(
            "TorvenorMLCameraFragmentArgs(title=Selfie, description=Look straight, cameraSide=0, detectionNumber=1, " +
                "liveness=false, isSelfie=true, isbackRequired=false, isRetake=false, isFaceDetection=true, " +
                "preFaceDetectMessageOne=m1, preFaceDetectMessageTwo=m2, subActionDescriptionList=[Smile])",
            args.toString()
        )
    }

    @Test
    fun upiResponseIsParsedAndAnUnknownStatusFails() {
        // Status and status are both read, so key case does not matter; a missing amount stays
        // null.
        val details = UpiResponseParser.parse("txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R9&ApprovalRefNo=A5")
        assertEquals(TransactionStatus.SUCCESS, details.transactionStatus)
        assertEquals("T1|00|A5|R9|null", "${details.transactionId}|${details.responseCode}|${details.approvalRefNo}|${details.transactionRefId}|${details.amount}")
        assertEquals(TransactionStatus.FAILURE, UpiResponseParser.parse("status=failure").transactionStatus)
        // A response without a status, or with an unknown one, makes parse throw.
        listOf("txnId=T1", "Status=DONE").forEach {
            assertEquals(true, runCatching { UpiResponseParser.parse(it) }.isFailure)
        }
    }

    @Test
    fun upiAppsAreListedOnceEach() {
        // The set drops the equal duplicate, and the JSON leaves out fields still at their
        // defaults.
        val apps = linkedSetOf(UpiAppInfo("a.pay", "Pay", "1.0", 3), UpiAppInfo("a.pay", "Pay", "1.0", 3), UpiAppInfo("b.upi"))
        assertEquals(
            """[{"packageName":"a.pay","appName":"Pay","versionName":"1.0","versionCode":3},{"packageName":"b.upi"}]""",
            UpiAppUtils.toJson(apps).toString()
        )
        // The list is split on commas, each part trimmed, and empty parts dropped.
        assertEquals(listOf("com.phonepe.app", "net.one97.paytm"), UpiAppUtils.packageList(" com.phonepe.app, net.one97.paytm,").toList())
    }
}
