/*
 * Drives the offline KYC flow in TorvenorActivity under Robolectric. start launches the activity
 * with a kyc mode and the offline graph, finds OfflineKycFragment, and takes the OfflineKycWebView
 * registered as the UIDAIListener bridge. The tests then call that bridge as the portal page
 * would. Screens inside the fragment's nested NavHostFragment are read through screen and shown,
 * so each step checks where the portal's messages lead. In OKYC mode the host gets an activity
 * result: 1001 with the share code and a URI to the XML, or 1002 with a message. In workflow mode
 * it gets a fragment result instead.
 */
package `in`.torvenor.sdk.kyc.offline

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycFragment
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycWebView
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R
import okyc.OfflineKycCallbacks
import viewmodel.OfflineKycViewModel

@RunWith(RobolectricTestRunner::class)
class OfflineKycTest {
    private lateinit var activity: TorvenorActivity
    private lateinit var okyc: OfflineKycFragment
    private lateinit var portal: OfflineKycWebView

    /**
     * Each idle moves the main looper half a second forward, so short delayed tasks run along with
     * those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Depth-first search through fragments and their child managers, returning the first instance
     * of type or null when none is found.
     */
    private fun <T : Fragment> find(fragments: FragmentManager, type: Class<T>): T? =
        fragments.fragments.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else find(it.childFragmentManager, type) }

    private fun start(mode: KycMode) {
        val intent = Intent(RuntimeEnvironment.getApplication(), TorvenorActivity::class.java)
            .putExtra("config", TorvenorConfig().apply { kycMode = mode })
            .putExtra("navigation_graph", R.xml.offline_kyc_navigation)
        activity = Robolectric.buildActivity(TorvenorActivity::class.java, intent).setup().get()
        idle()
        okyc = find(activity.supportFragmentManager, OfflineKycFragment::class.java)!!
        // The fragment object itself serves as the page's JavaScript interface, so it is cast from
        // the WebView's registered bridge.
        portal = shadowOf(find(okyc.childFragmentManager, OfflineKycWebView::class.java)!!.binding!!.webView)
            .getJavascriptInterface("UIDAIListener") as OfflineKycWebView
    }

    /**
     * The current screen is the primary navigation fragment of the NavHost inside the offline
     * fragment.
     */
    private fun screen() = (okyc.childFragmentManager.findFragmentById(R.id.navHostContainer) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

    private fun shown(): String {
        idle()
        return screen().javaClass.simpleName
    }

    private fun download(url: String) {
        // Calls the WebView's download listener directly, as a portal download would.
        shadowOf(portal.binding!!.webView).downloadListener.onDownloadStart(url, "", "", "text/plain", 0)
        idle()
    }

    /**
     * Reads the XML back through the content resolver from the aadhaar_xml URI in the result.
     */
    private fun read(result: Bundle) = RuntimeEnvironment.getApplication().contentResolver
        .openInputStream(result.get("aadhaar_xml") as Uri)!!.use { String(it.readBytes()) }

    @Test
    fun okycFlowReturnsTheDownloadToTheHost() {
        start(KycMode.OKYC)
        // A number reported by the portal fills the Aadhaar screen's field.
        portal.aadhaarNumber("999941057058")
        assertEquals("AadhaarScreen", shown())
        assertEquals("999941057058", screen().requireView().findViewById<EditText>(R.id.aadhaarCodeEditText)!!.text.toString())
        // Get OTP makes the fragment load a script into the portal; the last loaded URL names the
        // portal's form button class.
        screen().requireView().findViewById<android.view.View>(R.id.getOtp)!!.performClick()
        idle()
        idle()
        assertTrue(shadowOf(portal.binding!!.webView).lastLoadedUrl.contains("form-section__button"))
        // The portal's success message moves the flow to the OTP screen, and its offline ekyc
        // button to the share code screen.
        portal.messageChange(null, "Successfully Generated One Time Password (OTP)")
        assertEquals("OtpScreen", shown())
        portal.buttonClicked("offline ekyc")
        assertEquals("ShareCodeScreen", shown())
        portal.shareCode("1234")
        // A base64 data URL download ends the flow with that XML and the share code entered
        // before.
        download("data:text/plain;base64," + Base64.encodeToString("<kyc/>".toByteArray(), Base64.NO_WRAP))
        val result = shadowOf(activity).resultIntent.extras!!
        assertEquals(1001, shadowOf(activity).resultCode)
        assertEquals("1234", result.getString("share_code"))
        assertEquals("<kyc/>", read(result))
    }

    @Test
    fun wrongOtpGoesBackToAadhaarAndTheOtpLimitEndsTheFlow() {
        start(KycMode.OKYC)
        portal.messageChange(null, "Successfully Generated One Time Password (OTP)")
        assertEquals("OtpScreen", shown())
        // Invalid OTP returns to the Aadhaar screen. The generation limit error finishes the
        // activity with 1002 and the portal's text as message.
        portal.messageChange("Invalid OTP", null)
        assertEquals("AadhaarScreen", shown())
        portal.messageChange("Exceeded maximum OTP generation limit", null)
        idle()
        assertEquals(1002, shadowOf(activity).resultCode)
        assertEquals("Exceeded maximum OTP generation limit", shadowOf(activity).resultIntent.getStringExtra("message"))
    }

    @Test
    fun workflowGetsTheResultAndABadDownloadFails() {
        start(KycMode.WORKFLOW)
        val results = mutableListOf<Bundle>()
        // In workflow mode the result arrives under this fragment result key, and the activity is
        // not finished.
        activity.supportFragmentManager.setFragmentResultListener("offline_ekyc_workflow_result", activity) { _, it -> results += it }
        // A download that is not a data URL gives 1002 and no XML.
        download("https://example.invalid/file")
        assertEquals(1002, results.single().getInt("response_code"))
        assertEquals(null, results.single().get("aadhaar_xml"))
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun captchaRefreshClearsTheTypedCaptchaAndTheCountdownFollowsThePortal() {
        start(KycMode.OKYC)
        // A real small JPEG as a data URL, so the captcha decodes to an image.
        val jpeg = "data:image/jpeg;base64," + Base64.encodeToString(ByteArrayOutputStream().also {
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray(), Base64.NO_WRAP)
        val model = ViewModelProvider(activity)[OfflineKycViewModel::class.java]
        // A second captcha keeps the typed code. Refresh clears the image, and the first captcha
        // after the refresh clears the typed code.
        portal.setCaptcha(jpeg)
        portal.captchaNumber("ab12")
        portal.setCaptcha("data:image/png;base64,AAAA")
        assertEquals("ab12", model.captchaCode.get())
        assertTrue(model.captchaImage.get() != null)
        screen().requireView().findViewById<android.view.View>(R.id.refreshCaptcha)!!.performClick()
        idle()
        assertEquals(null, model.captchaImage.get())
        portal.setCaptcha(jpeg)
        assertEquals("", model.captchaCode.get())

        // The countdown takes its seconds from the portal's resend text and keeps 45 when a later
        // text has no number.
        portal.resentOtpMessageChange("Resend OTP in 45 seconds")
        portal.resentOtpMessageChange("Resend OTP")
        assertEquals(45, model.resendSeconds.get())
    }

    @Test
    fun theAadhaarFieldsAskThePortalForFocusOnlyWhenTheyGainItAndStopWithTheirView() {
        start(KycMode.OKYC)
        assertEquals("AadhaarScreen", shown())
        val asked = ArrayList<String>()
        // A dynamic proxy records the name of each callback the fields call and returns null for
        // all of them.
        ViewModelProvider(activity)[OfflineKycViewModel::class.java].setCallbacks(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(OfflineKycCallbacks::class.java)) { _, method, _ -> asked += method.name; null } as OfflineKycCallbacks)
        val code = screen().requireView().findViewById<EditText>(R.id.aadhaarCodeEditText)!!
        screen().requireView().findViewById<EditText>(R.id.captchaEditText)!!.requestFocus()
        code.requestFocus()
        // Focus on the captcha field asks for the captcha and focus on the code field asks for
        // Aadhaar focus, each once as the field gains focus.
        assertEquals(listOf("onCaptchaRequired", "onAadhaarFocusRequired"), asked)

        // the screen's view goes while the screen stays
        screen().parentFragmentManager.beginTransaction().detach(screen()).commitNow()
        // With the view detached, a number from the portal must not be written into the old field.
        portal.aadhaarNumber("999941057058")
        idle()
        assertEquals("", code.text.toString())
    }

    @Test
    fun theFourthFailureClosesTheFlow() {
        start(KycMode.OKYC)
        // Three HTML errors keep the flow going; the fourth finishes it with 1002 and a failure
        // message.
        repeat(3) { portal.onHTMLError() }
        idle()
        assertTrue(!activity.isFinishing)
        portal.onHTMLError()
        idle()
        assertEquals(1002, shadowOf(activity).resultCode)
        assertEquals("Offline eKyc Failure", shadowOf(activity).resultIntent.getStringExtra("message"))
    }
}
