/*
 * Runs the gateway's eSign path from the host's start to its result. HostActivity inits Torvenor
 * in onCreate; start() records an intent, and that intent builds TorvenorActivity, whose WebView
 * interfaces are then called directly as the page would call them. A UPI app and, optionally, the
 * face app are registered in Robolectric's package manager so the gateway's app lookups find them.
 * Each started app is answered with receiveResult, and the gateway's own result goes back to the
 * host last, where report() prints the response and its last eSign state. System properties
 * override each input.
 */
package examples

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ecs.cdslxsds.ESignLibApiParams
import config.GatewayUrls
import `in`.torvenor.sdk.esign.Torvenor
import `in`.torvenor.sdk.esign.TorvenorResponse
import `in`.torvenor.sdk.esign.TorvenorResponseListener
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import resources.R

/**
 * A host app's eSign: it starts the gateway; the example plays the page (androidStateChangeListener,
 * androidListener's UPI calls, androidEsignListener's sendEsignEvent, the closing sendEvent), a UPI
 * app's answer and the eSign provider app's answer (the stand-in app run on the request it got), and
 * prints what EsignFragment posts back to the page and what the host receives.
 */
@RunWith(RobolectricTestRunner::class)
class EsignExample {
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /**
     * valueOf throws IllegalArgumentException for a name that is not a TorvenorEnvironment
     * constant.
     */
    private val environment = TorvenorEnvironment.valueOf(prop("environment", "PRODUCTION"))
    /**
     * PRODUCTION picks the first package name and every other environment the second; both
     * install() calls use this value, so the installed face app always matches the environment.
     */
    private val faceRdPackage = if (environment == TorvenorEnvironment.PRODUCTION) "in.gov.uidai.facerd" else "in.gov.uidai.facerd.nonprod"
    private val upiUrl = prop("upiUrl", "upi://mandate?pa=merchant@upi&pn=Merchant&mn=Subscription&am=100.00&recur=MONTHLY")

    /**
     * config must be set on the controller's instance before setup(), because onCreate passes it
     * to init.
     */
    class HostActivity : AppCompatActivity(), TorvenorResponseListener {
        val torvenor = Torvenor()
        var config = TorvenorConfig()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            torvenor.init(this, config)
        }

        override fun onTorvenorSuccess(response: TorvenorResponse) = report("onTorvenorSuccess", response)
        override fun onTorvenorFailure(response: TorvenorResponse) = report("onTorvenorFailure", response)
        override fun onGatewayEvent(event: GatewayEvent) = println("host: onGatewayEvent ${event.event}")

        private fun report(call: String, response: TorvenorResponse) {
            println("host: $call code=${response.code} message=${response.message} screen=${response.screen} npciTxnId=${response.npciTxnId}")
            // Every field prints as null when the response carries no esignState.
            val last = response.esignState?.lastState
            println("host: esignState.lastState screen=${last?.screen} state=${last?.state} success=${last?.success} message=${last?.message} errorCode=${last?.errorCode}")
        }
    }

    /**
     * Runs every task already due without moving fake time forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An installed app with one activity that answers the given intent filter. */
    private fun install(packageName: String, label: String, filter: IntentFilter?) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName; versionName = "1.0"; longVersionCode = 10; applicationInfo = appInfo
        })
        val component = ComponentName(packageName, "$packageName.MainActivity")
        val activityInfo = packageManager.addActivityIfNotPresent(component)
        if (filter != null) packageManager.addIntentFilterForActivity(component, filter)
        packageManager.addResolveInfoForIntent(Intent().setPackage(packageName), ResolveInfo().apply { this.activityInfo = activityInfo })
    }

    @Test
    fun run() {
        // Local addresses are used only when the command gives none.
        if (System.getProperty(GatewayUrls.PRIMARY_URL_PROPERTY) == null) System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
        if (System.getProperty(GatewayUrls.SECONDARY_URL_PROPERTY) == null) System.setProperty(GatewayUrls.SECONDARY_URL_PROPERTY, "http://127.0.0.1:8081/")
        install("com.example.upi", "Example UPI", IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        // With faceRd=installed the face app exists from the start; otherwise signing may take the
        // dialog branch below.
        if (prop("faceRd", "missing") == "installed") install(faceRdPackage, "Aadhaar Face RD", null)

        val host = Robolectric.buildActivity(HostActivity::class.java).also {
            it.get().config = TorvenorConfig().apply {
                environment = this@EsignExample.environment
                serviceMode = TorvenorServiceMode.valueOf(prop("serviceMode", "OTP"))
            }
        }.setup().get()
        host.torvenor.start(prop("documentId", "DID-001"), prop("identifier", "user@example.com"))
        // The recorded start is consumed here; the same intent later carries the gateway's result
        // back to the host.
        val launched = shadowOf(host).nextStartedActivityForResult.intent
        val gatewayController = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup()
        val gateway = gatewayController.get()
        idle()
        val webView = gateway.findViewById<WebView>(R.id.web_view)
        val interfaces = shadowOf(webView)
        var lastPosted = interfaces.lastLoadedUrl
        // Prints the WebView's last loaded URL only when it changed since the previous call,
        // otherwise "nothing", and remembers it for the next call.
        fun posted() = println("posted to page: " + (interfaces.lastLoadedUrl.takeIf { it != lastPosted } ?: "nothing")).also { lastPosted = interfaces.lastLoadedUrl }

        // The page reports its state.
        (interfaces.getJavascriptInterface("androidStateChangeListener") as StateChangeListener).sendCurrentState(
            prop("state", """{"txn_id":"TXN-001","torvenor_doc_id":"DID-001","last_state":{"screen":"esign","state":"signed","success":true,"message":"Document signed"}}"""),
        )

        // UPI mandate: the page lists the UPI apps, opens one, which answers; then one that is not installed.
        val page = interfaces.getJavascriptInterface("androidListener") as AndroidListener
        println("installed apps: ${page.getInstalledApps(upiUrl)}")
        page.openUpiIntent("com.example.upi", upiUrl)
        // Consumes the UPI app's start; the answer below returns with the same intent.
        val upiApp = shadowOf(gateway).nextStartedActivityForResult.intent
        println("UPI app opened: ${upiApp.`package`} ${upiApp.data}")
        shadowOf(gateway).receiveResult(upiApp, Activity.RESULT_OK, Intent().putExtra("response", prop("upiResponse", "txnId=TXN-M1&responseCode=00&Status=SUCCESS&txnRef=MANDATE-1")))
        idle()
        posted()
        // The second package is never installed, so this shows what the gateway posts to the page
        // when the chosen app is missing.
        page.openUpiIntent("com.missing.upi", upiUrl)
        idle()
        posted()

        // Empties the list of plain starts, so the read after the OK button below shows only what
        // that button opened.
        while (shadowOf(gateway).nextStartedActivity != null) continue

        // Signing: the page's sendEsignEvent, then the provider app's answer (or the Face RD dialog).
        val provider = prop("provider", "NSDL_V2").takeUnless { it == "none" }
        val esign = interfaces.getJavascriptInterface("androidEsignListener") as EsignListener
        esign.sendEsignEvent(
            "TXN-001", prop("documentId", "DID-001"),
            prop("xml", """<Esign ver="2.1" sc="Y" ts="2024-01-01T10:00:00" txn="TXN-001" ekycIdType="A" aspId="ASP-DEMO" AuthMode="1"><Docs><InputHash id="1" hashAlgorithm="SHA256" docInfo="Agreement">3a7bd3e2360a3d29eea436fcfb7e44c735d117c42d1c1835420b6b9942dd4f1b</InputHash></Docs></Esign>"""),
            "AADHAAR-REF-1", prop("type", "sign"), "SEED-1", provider,
        )
        idle()
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        var request = shadowOf(gateway).nextStartedActivityForResult?.intent
        // No provider request but a showing dialog is the missing face app case: OK is pressed,
        // and any newer dialog counts as the install progress.
        if (request == null && dialog?.isShowing == true) {
            println("dialog shown: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} / ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val progress = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== dialog }
            println("after OK: opened ${shadowOf(gateway).nextStartedActivity?.data}, install progress showing=${progress?.isShowing == true}")
            if (progress?.isShowing == true) {
                // The user installs the Face RD app from the store and comes back: signing goes on.
                install(faceRdPackage, "Aadhaar Face RD", null)
                // Pausing and resuming the gateway after the install lets its resume work look for
                // the app again.
                gatewayController.pause().resume()
                // Polls up to 50 times, 100 ms apart with an idle each time, about 5 s in all;
                // only a request naming an explicit component counts.
                for (i in 1..50) {
                    request = shadowOf(gateway).nextStartedActivityForResult?.intent?.takeIf { it.component != null } ?: run { Thread.sleep(100); idle(); null }
                    if (request != null) break
                }
            }
        }
        if (request != null) {
            @Suppress("DEPRECATION")
            val params = request.getSerializableExtra("API_PARAMS") as ESignLibApiParams?
            println("provider app opened: ${request.component?.className} env=${request.getStringExtra("env") ?: params?.environment}")
            if (prop("providerAnswer", "sign") == "cancel") {
                shadowOf(gateway).receiveResult(request, Activity.RESULT_CANCELED, null)
            } else {
                @Suppress("UNCHECKED_CAST")
                val app = Robolectric.buildActivity(Class.forName(request.component!!.className) as Class<Activity>, request).create().get()
                shadowOf(gateway).receiveResult(request, shadowOf(app).resultCode, shadowOf(app).resultIntent)
            }
            idle()
            posted()
        }

        // The page ends (unless the cancelled signing already did), and the host gets the result.
        if (!gateway.isFinishing) page.sendEvent("SIGNED", "DID-001", prop("message", """{"status":"signed","npci_txn_id":"NPCI-77"}"""))
        println()
        idle()
        // The gateway's result code and data reach the host's listener through the launch intent
        // recorded at start.
        shadowOf(host).receiveResult(launched, shadowOf(gateway).resultCode, shadowOf(gateway).resultIntent)
        idle()
    }
}
