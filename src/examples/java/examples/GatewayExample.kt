/*
 * Shows a host's use of the gateway. It first prints the errors start() raises before init and
 * without a listener. HostActivity then inits Torvenor in onCreate, passing itself both as
 * response listener and as the handler for onFaqClick and onCloseClick. The intent start() records
 * builds TorvenorActivity. The page's events and state go through the WebView's registered
 * interfaces, and the user presses FAQ and back. The run ends with sendEvent, sendFailureEvent or
 * the close button, the gateway's result goes back to the host, and the host unregisters its
 * events.
 */
package examples

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import config.GatewayUrls
import `in`.torvenor.sdk.esign.Torvenor
import `in`.torvenor.sdk.esign.TorvenorResponse
import `in`.torvenor.sdk.esign.TorvenorResponseListener
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.interfaces.GatewayEventListener
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import resources.R

/**
 * A host app's use of the gateway: init and start with the document, identifier and config from
 * system properties; then the page's part through the interfaces registered on the WebView, the
 * toolbar's FAQ button, back, and the page's end (or the close button). Prints what the host got.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayExample {
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /** The host app's screen: it implements the listener and inits the gateway in onCreate. */
    class HostActivity : AppCompatActivity(), TorvenorResponseListener, AdditionalFunctionalInterfaces<TorvenorEsignStateObject> {
        val torvenor = Torvenor()
        var config = TorvenorConfig()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The third argument gives the host's own FAQ and close callbacks to the gateway.
            torvenor.init(this, config, this)
        }

        override fun onTorvenorSuccess(response: TorvenorResponse) = println("host: onTorvenorSuccess $response")
        override fun onTorvenorFailure(response: TorvenorResponse) = println("host: onTorvenorFailure $response")
        override fun onGatewayEvent(event: GatewayEvent) =
            println("host: onGatewayEvent event=${event.event} documentId=${event.documentId} type=${event.payload?.type} data=${event.payload?.data}")
        override fun onFaqClick(currentState: TorvenorEsignStateObject?) = println("host: onFaqClick state=${currentState?.screen}")
        override fun onCloseClick(currentState: TorvenorEsignStateObject?) = println("host: onCloseClick state=${currentState?.screen}")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns "started" when start succeeds, otherwise the exception's code, its numeric errorCode
     * and message, such as for start before init.
     */
    private fun startError(torvenor: Torvenor): String = try {
        torvenor.start("DOC", "someone")
        "started"
    } catch (e: TorvenorException) {
        "${e.errorCode} (${e.errorCode?.errorCode}): ${e.message}"
    }

    @Test
    fun run() {
        // The gateway's address points at this machine unless the command gives one.
        if (System.getProperty(GatewayUrls.PRIMARY_URL_PROPERTY) == null) System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
        if (System.getProperty(GatewayUrls.SECONDARY_URL_PROPERTY) == null) System.setProperty(GatewayUrls.SECONDARY_URL_PROPERTY, "http://127.0.0.1:8081/")

        println("start before init: " + startError(Torvenor()))
        val plain = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // The plain activity implements no listener interface, so this init has none for the start
        // that follows.
        println("start without a listener: " + startError(Torvenor().apply { init(plain, TorvenorConfig()) }))

        val controller = Robolectric.buildActivity(HostActivity::class.java)
        // Set before setup() because onCreate hands config to init; faqButton and closeButton are
        // drawable resource ids.
        controller.get().config = TorvenorConfig().apply {
            environment = TorvenorEnvironment.valueOf(prop("environment", "PRODUCTION"))
            serviceMode = TorvenorServiceMode.valueOf(prop("serviceMode", "OTP"))
            faqButton = android.R.drawable.ic_menu_help
            closeButton = android.R.drawable.ic_menu_close_clear_cancel
        }
        val host = controller.setup().get()
        val documentId = prop("documentId", "DID-001")
        // tokenId is read with getProperty, not prop, so it stays null when unset.
        host.torvenor.start(documentId, prop("identifier", "user@example.com"), System.getProperty("tokenId"))
        // peek leaves the start recorded; the same intent carries the result back to the host at
        // the end.
        val launched = shadowOf(host).peekNextStartedActivityForResult().intent
        println("host launched ${launched.component?.shortClassName}")

        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup().get()
        idle()
        val webView = gateway.findViewById<WebView>(R.id.web_view)
        println("page loaded: ${shadowOf(webView).lastLoadedUrl}")

        // The page's part, through its registered JavaScript interfaces.
        val eventJson = prop("event", """{"documentId":"DID-001","event":"DOCUMENT_VIEWED","payload":{"type":"esign","data":{"page":1}}}""")
        (shadowOf(webView).getJavascriptInterface("androidGatewayEventListener") as GatewayEventListener).sendEvent(eventJson)
        (shadowOf(webView).getJavascriptInterface("androidStateChangeListener") as StateChangeListener)
            .sendCurrentState(prop("state", """{"screen":"otp","state_code":"OTP_SENT","txn_id":"T1","torvenor_doc_id":"DID-001","last_state":{"screen":"otp","state":"pending"}}"""))
        idle()

        // The user's part: FAQ, then back (answered with "Continue").
        gateway.findViewById<ImageView>(R.id.faq_button)!!.performClick()
        idle()
        gateway.onBackPressedDispatcher.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { dialog ->
            println("back shows: ${dialogMessage(dialog)}")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }

        // The end: the page's sendEvent or sendFailureEvent, or the close button.
        val listener = shadowOf(webView).getJavascriptInterface("androidListener") as AndroidListener
        // Any other finish value does nothing here, yet the gateway's current result is still
        // forwarded to the host below.
        when (prop("finish", "success")) {
            "success" -> listener.sendEvent("SIGNED", documentId, prop("message", "Document signed"))
            "failure" -> listener.sendFailureEvent("FAILED", documentId, prop("message", "Signing failed"), "error")
            "close" -> gateway.findViewById<ImageView>(R.id.close_button)!!.performClick()
        }
        idle()
        println("gateway finished=${gateway.isFinishing} result=${shadowOf(gateway).resultCode}")
        shadowOf(host).receiveResult(launched, shadowOf(gateway).resultCode, shadowOf(gateway).resultIntent)
        idle()
        // Unregisters the host's events once its result is delivered.
        host.torvenor.unRegisterEvent(host)
    }

    /**
     * An empty string when the dialog has no message view.
     */
    private fun dialogMessage(dialog: AlertDialog): String =
        dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() ?: ""
}
