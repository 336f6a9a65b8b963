/*
 * Runs the eSign flow inside TorvenorActivity, using the esign navigation graph, and drives it the
 * way the page would, through the JavaScript interfaces registered on its WebView. start() builds
 * the activity in SANDBOX with a loopback secondary URL. sign() imitates the page's
 * sendEsignEvent. answer() completes whatever activity was started for a result. posted() parses
 * the JSON argument of the last javascript: URL loaded back into the page. The tests check
 * provider routing, what is posted back, cancellation, the face-mode prompt, and the UPI app
 * flows.
 */
package `in`.torvenor.sdk.esign.ui

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.ecs.cdslxsds.ESignLibApiParams
import com.ecs.dbsekycapi.ESignActivity
import com.ixrotia.egov.esignaar.NsdlEsignActivity
import config.GatewayUrls
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import navigation.NavigationGraph
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import resources.R

@RunWith(RobolectricTestRunner::class)
class EsignFragmentTest {
    private lateinit var activity: TorvenorActivity
    private lateinit var webView: WebView
    /**
     * Uses the upi scheme, which the intent filter registered in the UPI test matches.
     */
    private val mandateUrl = "upi://mandate?pa=merchant@upi&am=100.00"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(mode: TorvenorServiceMode = TorvenorServiceMode.OTP) {
        // The secondary URL comes from a system property, which is set to loopback before the
        // activity is built.
        System.setProperty(GatewayUrls.SECONDARY_URL_PROPERTY, "http://127.0.0.1:8081/")
        val config = TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX; serviceMode = mode }
        val intent = Intent(RuntimeEnvironment.getApplication(), TorvenorActivity::class.java)
            .putExtra("config", config).putExtra("document_id", "DOC1").putExtra("customer_identifier", "user")
            .putExtra("navigation_graph", NavigationGraph.esign)
        // setup() runs create through resume. Idling then runs posted main-thread work before the
        // WebView is looked up.
        activity = Robolectric.buildActivity(TorvenorActivity::class.java, intent).setup().get()
        idle()
        webView = activity.findViewById(R.id.web_view)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> page(name: String) = shadowOf(webView).getJavascriptInterface(name) as T

    private fun sign(xml: String?, type: String, provider: String?) =
        page<EsignListener>("androidEsignListener").sendEsignEvent("TXN1", "DOC1", xml, "AAD1", type, "SEED1", provider)

    private fun answer(code: Int, data: Intent?) {
        // Each call consumes the next started-for-result intent, so successive answers go to
        // successive requests.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        idle()
    }

    private fun posted(function: String): JSONObject =
        JSONObject(shadowOf(webView).lastLoadedUrl.removePrefix("javascript:$function(").removeSuffix(")"))

    @Test
    fun nsdlSignedResponseIsPostedToThePage() {
        start()
        // Provider "NSDL_V2" routes to NsdlEsignActivity with the XML in "msg". SANDBOX maps to
        // env "PREPROD".
        sign("<Esign/>", "sign", "NSDL_V2")
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(NsdlEsignActivity::class.java.name, request.component?.className)
        assertEquals("<Esign/>", request.getStringExtra("msg"))
        assertEquals("PREPROD", request.getStringExtra("env"))
        answer(Activity.RESULT_OK, Intent().putExtra("signedResponse", "SIGNED"))
        val result = posted("androidEsignComplete")
        // A plain sign posts the signed response with seeding false, plus the transaction id and
        // provider.
        assertEquals(listOf("SIGNED", "DOC1", false, "TXN1", "NSDL_V2"), listOf("msg", "documentId", "seeding", "txnId", "provider").map(result::get))
        // Neither the Aadhaar id nor the request XML may appear in any log message.
        assertTrue(ShadowLog.getLogs().none { "AAD1" in it.msg || "<Esign/>" in it.msg })
    }

    @Test
    fun cvlSeedingErrorPostsTheErrorXmlUnderTheSeedingId() {
        start()
        // Type "seed" with provider "cvl" and null XML routes to ESignActivity with an empty
        // requestXML and environment "UAT".
        sign(null, "seed", "cvl")
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(ESignActivity::class.java.name, request.component?.className)
        @Suppress("DEPRECATION")
        val params = request.getSerializableExtra("API_PARAMS") as ESignLibApiParams
        assertEquals(listOf("", "UAT"), listOf(params.requestXML, params.environment))
        // When ERROR is true, the error XML is posted instead of the response XML, under the
        // seeding id and with seeding true.
        answer(Activity.RESULT_OK, Intent().putExtra("ERROR", true).putExtra("ESIGN_ERROR_XML", "ERR").putExtra("ESIGN_RESPONSE_XML", "RESP"))
        val result = posted("androidEsignComplete")
        assertEquals(listOf("ERR", "SEED1", true), listOf("msg", "documentId", "seeding").map(result::get))
    }

    @Test
    fun cancelledSigningClosesWithThePagesState() {
        start()
        // The page reports its state first, so the cancel result can echo the screen and last
        // state.
        page<StateChangeListener>("androidStateChangeListener")
            .sendCurrentState("""{"txn_id":"TXN1","last_state":{"screen":"otp","state":"pending","success":false}}""")
        sign("<Esign/>", "sign", null)
        // A cancelled signing finishes the activity with code -1000, "Signing cancelled" and the
        // page's state.
        answer(Activity.RESULT_CANCELED, null)
        val result = shadowOf(activity).resultIntent
        assertEquals(-1000, shadowOf(activity).resultCode)
        assertEquals("Signing cancelled", result.getStringExtra("message"))
        assertEquals("otp", result.getStringExtra("screen_name"))
        @Suppress("DEPRECATION")
        assertEquals("pending", (result.getSerializableExtra("esign_state") as EsignState).lastState?.state)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aJsonEndMessageReportsAuthenticationSuccessWithTheNpciId() {
        start()
        // A JSON third argument marks success. Its npci_txn_id is copied into the result, which
        // has code 1001.
        page<AndroidListener>("androidListener").sendEvent("SIGNED", "DOC1", """{"npci_txn_id":"N1"}""")
        val result = shadowOf(activity).resultIntent
        assertEquals(1001, shadowOf(activity).resultCode)
        assertEquals(listOf("Authentication Success", "N1"), listOf(result.getStringExtra("message"), result.getStringExtra("npci_txn_id")))
    }

    @Test
    fun faceModeWithoutFaceRdAsksForItInsteadOfSigning() {
        // In FACE mode with no face RD app present, signing opens a prompt instead of starting any
        // activity.
        start(TorvenorServiceMode.FACE)
        sign("<Esign/>", "sign", "NSDL_V2")
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Outside production OK only closes the prompt.
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun upiMandateAppsAreListedOpenedAndTheirAnswerPosted() {
        // Registers a fake app with a VIEW filter for upi: URIs, so it is listed as able to handle
        // the mandate.
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.example.upi"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.upi" }
        })
        val component = ComponentName("com.example.upi", "com.example.upi.Pay")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        start()
        val upi = page<AndroidListener>("androidListener")
        assertEquals("com.example.upi", JSONArray(upi.getInstalledApps(mandateUrl)).getJSONObject(0).getString("packageName"))
        // Expected outcomes: Status=SUCCESS posts true 1103. FAILURE, a missing Status and null
        // data all post false 1104.
        val answers = listOf(
            Intent().putExtra("response", "txnId=T1&Status=SUCCESS"),
            Intent().putExtra("response", "txnId=T1&Status=FAILURE"),
            Intent().putExtra("response", "txnId=T1"),
            null,
        )
        val posted = answers.map { data ->
            upi.openUpiIntent("com.example.upi", mandateUrl)
            answer(Activity.RESULT_OK, data)
            posted("getUpiFailureFromMobileSDK").let { "${it.get("status")} ${it.get("statusCode")}" }
        }
        assertEquals(listOf("true 1103", "false 1104", "false 1104", "false 1104"), posted)
        // A package that is not installed posts false 1101 straight away.
        upi.openUpiIntent("com.missing.upi", mandateUrl)
        idle()
        assertEquals("false 1101", posted("getUpiFailureFromMobileSDK").let { "${it.get("status")} ${it.get("statusCode")}" })
    }
}
