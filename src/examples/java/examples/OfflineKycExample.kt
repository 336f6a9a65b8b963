/*
 * Plays a full offline KYC run in one Robolectric test. The activity starts with a config and a
 * navigation graph chosen by the mode property. The offline KYC fragment and its web view are then
 * found anywhere in the fragment tree. The portal side is played by calling the registered
 * JavaScript interface object directly, and each call or tap is followed by step, which runs the
 * main looper and prints the current screen. Two captcha and OTP rounds, one wrong and one right,
 * come before the share code and the download. The result is read from the activity's result, or
 * from the workflow's file callback.
 */
package examples

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import config.GatewayUrls
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycFragment
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycWebView
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import `in`.torvenor.sdk.kyc.workflow.ui.WorkflowFragment
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

/**
 * The host's and the portal's part of offline KYC: opens the flow in TorvenorActivity (OKYC mode,
 * or WORKFLOW mode as the workflow opens it), plays the identity portal through the web view's
 * registered UIDAIListener, taps the native screens' buttons, and prints the screen shown after each
 * step and the result that comes back after the portal's download.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineKycExample {
    /**
     * Set once in run. screen() and every helper built on it throw
     * UninitializedPropertyAccessException if called before that.
     */
    private lateinit var okyc: OfflineKycFragment

    /**
     * An empty property counts as unset.
     */
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /**
     * Advances the paused main looper by the given time, 500 ms by default, running any posted or
     * delayed work that falls due in it.
     */
    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Depth-first search: each fragment at this level is checked in order, and when it is not of
     * the type, its children are searched before its next sibling. The first match wins, and null
     * means there is none anywhere below.
     */
    private fun <T : Fragment> find(fragments: FragmentManager, type: Class<T>): T? =
        fragments.fragments.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else find(it.childFragmentManager, type) }

    /**
     * The cast and the !! throw if navHostContainer holds no NavHostFragment or it has no primary
     * fragment yet.
     */
    private fun screen(): Fragment =
        (okyc.childFragmentManager.findFragmentById(R.id.navHostContainer) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    /**
     * Looks up ids only in the current screen's view, so an id from another screen throws at the
     * !!.
     */
    private fun <T : View> view(id: Int): T = screen().requireView().findViewById<T>(id)!!

    /**
     * Quoted so that an empty field still shows in the printed line.
     */
    private fun text(id: Int) = "\"${view<EditText>(id).text}\""

    /** Prints the step and what the screen then shows. */
    private fun step(what: String) {
        idle()
        val screen = screen()
        // The screen is chosen by simple class name. Any screen other than AadhaarScreen and
        // OtpScreen is read as the share-code screen through its input field.
        val shows = when (screen.javaClass.simpleName) {
            "AadhaarScreen" -> "Aadhaar ${text(R.id.aadhaarCodeEditText)}, captcha ${text(R.id.captchaEditText)}, image " +
                    ((view<ImageView>(R.id.captchaImage).drawable as? BitmapDrawable)?.bitmap?.let { "${it.width}x${it.height}" } ?: "none")
            "OtpScreen" -> "OTP ${text(R.id.input)}, ${view<Button>(R.id.resendOtp).text}"
            else -> "share code ${text(R.id.input)}"
        }
        println("$what -> ${screen.javaClass.simpleName}: $shows")
    }

    /**
     * performClick runs the click listener at once. Any work it posts is settled by the idle at
     * the start of the next step.
     */
    private fun tap(id: Int) = view<View>(id).performClick()

    /**
     * NO_WRAP keeps the Base64 on one line, since a data URL cannot carry line breaks.
     */
    private fun dataUrl(type: String, bytes: ByteArray) = "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Draws text on a 120 by 40 white bitmap and encodes it as JPEG at quality 90. The data URL it
     * returns is what setCaptcha is fed below.
     */
    private fun captchaJpeg(): String {
        val bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE); drawText("x7Kp2", 20f, 28f, Paint().apply { textSize = 24f }) }
        return dataUrl("image/jpeg", ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
    }

    private fun printResult(who: String, file: Uri?, result: Bundle?) {
        // Reads the whole file the Uri points to as text through the content resolver. A null Uri
        // gives null, while a Uri that cannot be opened throws at the !!.
        val text = file?.let { uri -> RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) } }
        // With a result Bundle its extras are printed. Without one only the Uri is printed, as for
        // the workflow's file callback.
        if (result != null) {
            println("$who receives: response_code=${result.get("response_code")} message=${result.get("message")} " +
                    "share_code=${result.get("share_code")} aadhaar_xml=${result.get("aadhaar_xml")}")
        } else println("$who receives: $file")
        println("file: $text")
    }


    @Test
    fun run() {
        // Any mode value other than "workflow" selects OKYC.
        val workflow = prop("mode", "okyc") == "workflow"
        val aadhaar = prop("aadhaar", "999941057058")
        val captcha = prop("captcha", "x7Kp2")
        val otp = prop("otp", "123456")
        val wrongOtp = prop("wrongOtp", "000000")
        val shareCode = prop("shareCode", "1234")
        val xml = prop("xml", "<OfflinePaperlessKyc referenceId=\"7058\"><UidData><Poi name=\"Test User\"/></UidData></OfflinePaperlessKyc>")

        // The gateway's address points at this machine; nothing is fetched, the example plays the pages.
        System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
        // The mode sets both the KycMode in the config and the navigation graph passed to the
        // activity.
        val intent = Intent(RuntimeEnvironment.getApplication(), TorvenorActivity::class.java)
            .putExtra("config", TorvenorConfig().apply { kycMode = if (workflow) KycMode.WORKFLOW else KycMode.OKYC })
            .putExtra("navigation_graph", if (workflow) zi.R.xml.workflow_graph else R.xml.offline_kyc_navigation)
        val activity = Robolectric.buildActivity(TorvenorActivity::class.java, intent).setup().get()
        idle()
        // Whether this fragment is found, not the mode flag, decides the workflow preamble and how
        // the result is read at the end.
        val workflowFragment = find(activity.supportFragmentManager, WorkflowFragment::class.java)
        if (workflowFragment != null) {
            // The workflow page reports the offline-KYC step and asks for its file.
            val page = shadowOf(workflowFragment.binding!!.webView).getJavascriptInterface("androidKycListener") as AndroidKycListener
            // The page's state is sent before the file-chooser request.
            page.sendCurrentState("""{"screen":"offline_kyc","state_code":"OFFLINE_KYC","step":"3"}""")
            // The callback gets the chosen Uris and prints only the first. A null array prints as
            // null for both the Uri and the file.
            workflowFragment.onShowFileChooser(ValueCallback { files ->
                printResult("workflow's file callback", files?.firstOrNull(), null)
            }, FileRequest("application/zip", false))
            idle()
        }
        // The recursive search finds the fragment however deeply it is nested. The !! ends the run
        // if the flow never opened it.
        okyc = find(activity.supportFragmentManager, OfflineKycFragment::class.java)!!
        val webView = find(okyc.childFragmentManager, OfflineKycWebView::class.java)!!.binding!!.webView
        // The object registered under "UIDAIListener" is cast to OfflineKycWebView, so the portal
        // calls below are plain method calls on it, with no JavaScript involved.
        val portal = shadowOf(webView).getJavascriptInterface("UIDAIListener") as OfflineKycWebView
        println("mode ${if (workflow) "WORKFLOW" else "OKYC"}")
        step("start")

        portal.aadhaarNumber(aadhaar)
        step("portal aadhaarNumber($aadhaar)")
        // Two rounds run, each starting with a fresh captcha. The first types wrongOtp and ends
        // with the invalid-OTP message, and the second types the right OTP.
        for (typed in listOf(wrongOtp, otp)) {
            portal.setCaptcha(captchaJpeg())
            step("portal setCaptcha(JPEG data URL)")
            // Focus is taken before captchaNumber is sent, so the printed step shows the field as
            // it is while focused.
            view<EditText>(R.id.captchaEditText).requestFocus()
            portal.captchaNumber(captcha)
            step("user focuses the captcha field; portal captchaNumber($captcha)")
            tap(R.id.getOtp)
            step("user taps Get OTP")
            // The first argument is null and the second carries the success text. The wrong-OTP
            // branch below passes them the other way round.
            portal.messageChange(null, "Successfully Generated One Time Password (OTP)")
            portal.resentOtpMessageChange("Resend OTP in 45 seconds")
            step("portal messageChange(OTP sent), resentOtpMessageChange(45 seconds)")
            portal.getOtp(typed)
            tap(R.id.verifyOtp)
            step("portal getOtp($typed); user taps Verify OTP")
            // The error message is sent only in the wrong round, so the second round moves on
            // without one.
            if (typed == wrongOtp) {
                portal.messageChange("Invalid OTP", null)
                step("portal messageChange(Invalid OTP)")
            }
        }
        portal.buttonClicked("offline ekyc")
        step("portal buttonClicked(offline ekyc)")
        portal.shareCode(shareCode)
        step("portal shareCode($shareCode)")
        tap(R.id.download)
        step("user taps Download")

        // The download goes straight to the web view's download listener as a text/plain data URL
        // of the XML. The user agent and content disposition are empty. The length is the string's
        // char count, which equals its byte count only for ASCII text.
        shadowOf(webView).downloadListener.onDownloadStart(dataUrl("text/plain", xml.toByteArray()), "", "", "text/plain", xml.length.toLong())
        // Lets the listener's work finish before the result is read.
        idle()
        // In workflow mode only the workflow's state and its web view's last loaded URL are
        // printed here. The file itself reaches the callback passed to onShowFileChooser.
        if (workflowFragment != null) {
            println("back in the workflow: ${workflowFragment.isResumed}; page told: ${shadowOf(workflowFragment.binding!!.webView).lastLoadedUrl}")
        } else {
            println("activity finished: ${activity.isFinishing}, result code ${shadowOf(activity).resultCode}")
            val result = shadowOf(activity).resultIntent?.extras
            // The file arrives as the Uri under "aadhaar_xml". The cast throws if that extra holds
            // another type.
            printResult("host", result?.get("aadhaar_xml") as Uri?, result)
        }
    }
}
