/*
 * Follows the whole path a host takes. A host ComponentActivity calls Torvenor.start. The launch
 * intent is used to build a real TorvenorActivity. The page acts through its JavaScript interfaces
 * or the toolbar buttons. The gateway's result code and intent are then handed back to the host,
 * whose listener records the outcome. Further tests cover a gateway started without a navigation
 * graph and the uncaught-exception handler the gateway installs.
 */
package `in`.torvenor.sdk.gateway

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import androidx.activity.ComponentActivity
import config.GatewayUrls
import `in`.torvenor.sdk.esign.Torvenor
import `in`.torvenor.sdk.esign.TorvenorResponse
import `in`.torvenor.sdk.esign.TorvenorResponseListener
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

/** The host's path: Torvenor starts TorvenorActivity, whose eSign page ends it with a result. */
@RunWith(RobolectricTestRunner::class)
class TorvenorActivityTest {
    /**
     * Collects outcomes across every runGateway call in a test, in arrival order.
     */
    private val received = mutableListOf<String>()
    /**
     * One object serves as both response listener and toolbar callbacks. It is passed to init and
     * also set as responseListener.
     */
    private val listener = object : TorvenorResponseListener, AdditionalFunctionalInterfaces<TorvenorEsignStateObject> {
        override fun onTorvenorSuccess(response: TorvenorResponse) {
            received += "success ${response.code} ${response.message} ${response.documentId}"
        }

        override fun onTorvenorFailure(response: TorvenorResponse) {
            received += "failure ${response.code} ${response.message} ${response.documentId}"
        }

        override fun onGatewayEvent(event: GatewayEvent) {}
        override fun onFaqClick(currentState: TorvenorEsignStateObject?) {
            received += "faq ${currentState?.screen}"
        }

        override fun onCloseClick(currentState: TorvenorEsignStateObject?) {
            received += "close ${currentState?.screen}"
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the gateway from a host, lets [page] act on the open gateway, and hands its result back. */
    private fun runGateway(config: TorvenorConfig, page: (TorvenorActivity, WebView) -> Unit) {
        // The loopback primary URL set here is the prefix that the loaded-URL assertion below
        // expects.
        System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val host = controller.get()
        val torvenor = Torvenor()
        torvenor.init(host, config, listener)
        torvenor.responseListener = listener
        controller.start().resume()
        torvenor.start("DOC1", "user")
        // peek leaves the intent in place. It is used both to build the gateway and as the request
        // when the result is returned.
        val launched = shadowOf(host).peekNextStartedActivityForResult().intent
        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, launched).setup().get()
        idle()
        val webView = gateway.findViewById<WebView>(R.id.web_view)!!
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://127.0.0.1:8080/gateway/login/DOC1/user?"))
        page(gateway, webView)
        idle()
        // The page action must have finished the gateway, or no result would exist to hand back.
        assertTrue(gateway.isFinishing)
        // The two activities are built separately, so the gateway's code and intent are copied to
        // the host by hand.
        shadowOf(host).receiveResult(launched, shadowOf(gateway).resultCode, shadowOf(gateway).resultIntent)
        // Unregistering the host's receivers keeps a second runGateway call in the same test from
        // adding another set.
        torvenor.unRegisterEvent(host)
    }

    private fun androidListener(webView: WebView) = shadowOf(webView).getJavascriptInterface("androidListener") as AndroidListener

    @Test
    fun thePagesEventEndsTheGatewayWith1001OrMinus1000() {
        // Each run gets a fresh gateway. sendEvent gives success 1001 and sendFailureEvent gives
        // failure -1000, both with their messages.
        runGateway(TorvenorConfig()) { _, webView -> androidListener(webView).sendEvent("SIGNED", "DOC1", "Signed") }
        runGateway(TorvenorConfig()) { _, webView ->
            androidListener(webView).sendFailureEvent("FAILED", "DOC1", "Not signed", "error")
        }
        assertEquals(listOf("success 1001 Signed DOC1", "failure -1000 Not signed DOC1"), received)
    }

    @Test
    fun toolbarButtonsReportThePagesStateAndCloseEndsTheGateway() {
        val config = TorvenorConfig().apply {
            // Gives the toolbar icons for both buttons, which the page step then looks up and
            // clicks.
            faqButton = android.R.drawable.ic_menu_help
            closeButton = android.R.drawable.ic_menu_close_clear_cancel
        }
        runGateway(config) { gateway, webView ->
            (shadowOf(webView).getJavascriptInterface("androidStateChangeListener") as StateChangeListener)
                .sendCurrentState("""{"screen":"otp"}""")
            gateway.findViewById<ImageView>(R.id.faq_button)!!.performClick()
            idle()
            gateway.findViewById<ImageView>(R.id.close_button)!!.performClick()
        }
        assertEquals(listOf("faq otp", "close otp", "failure -1000 Closed by user DOC1"), received)
        // Every broadcast sent during the run must name a target package.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.all { it.`package` != null })
    }

    @Test
    fun withoutAGraphTheGatewayEndsWith1002() {
        // With no navigation_graph extra, the gateway finishes during setup with code 1002.
        val gateway = Robolectric.buildActivity(
            TorvenorActivity::class.java,
            Intent().putExtra("config", TorvenorConfig()).putExtra("document_id", "DOC1")
        ).setup().get()
        assertTrue(gateway.isFinishing)
        assertEquals(1002, shadowOf(gateway).resultCode)
    }

    @Test
    fun aCrashEndsWith1004AndOneOnTheMainThreadGoesOnToThePreviousHandler() {
        // The gateway replaces the process-wide default handler, so the old one is saved here and
        // restored in finally.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // Stands in as the previous handler and records whatever is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, Intent().putExtra("config", TorvenorConfig()))
                .setup().get()
            // Read after setup, this is the handler the gateway installed.
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            // A crash on a worker thread ends the gateway with 1004 and is not passed on.
            handler.uncaughtException(Thread(), IllegalStateException("worker"))
            assertEquals(1004, shadowOf(gateway).resultCode)
            assertEquals(listOf<Throwable>(), handedOn)
            val crash = IllegalStateException("main")
            // A crash on the main thread is passed on to the previous handler unchanged.
            handler.uncaughtException(Looper.getMainLooper().thread, crash)
            assertEquals(listOf(crash), handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
