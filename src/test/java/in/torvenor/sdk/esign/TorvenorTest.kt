/*
 * Tests the Torvenor entry point from a host ComponentActivity. It covers the preconditions of
 * start, the intent that launches TorvenorActivity, how an activity result with no data is
 * reported, and how broadcasts reach the listener and the toolbar callbacks. Each callback appends
 * a one-line string to received, so a test compares both order and content with a single list
 * assertion.
 */
package `in`.torvenor.sdk.esign

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorvenorTest {
    /**
     * Shared log of callback strings, in arrival order.
     */
    private val received = mutableListOf<String>()
    private val listener = object : TorvenorResponseListener {
        override fun onTorvenorSuccess(response: TorvenorResponse) {
            received += "success ${response.code} ${response.message}"
        }

        override fun onTorvenorFailure(response: TorvenorResponse) {
            received += "failure ${response.code} ${response.errorCode} ${response.message} ${response.documentId}"
        }

        override fun onGatewayEvent(event: GatewayEvent) {
            received += "event ${event.event} ${event.payload?.type}"
        }
    }
    private val toolbar = object : AdditionalFunctionalInterfaces<TorvenorEsignStateObject> {
        override fun onFaqClick(currentState: TorvenorEsignStateObject?) {
            // A null state is rendered as "null", which the close case below relies on.
            received += "faq ${currentState?.screen}"
        }

        override fun onCloseClick(currentState: TorvenorEsignStateObject?) {
            received += "close ${currentState?.screen}"
        }
    }
    /**
     * The controller is kept so a test can move the host on to started and resumed. Here it is
     * only created.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    private val host = controller.get()

    /**
     * Returns the error code of a TorvenorException, or null when start succeeds. Other exceptions
     * propagate.
     */
    private fun startError(torvenor: Torvenor): TorvenorErrorCode? =
        try {
            torvenor.start("DOC1", "user@example.com")
            null
        } catch (e: TorvenorException) {
            e.errorCode
        }

    @Test
    fun startNeedsInitAndAListener() {
        val torvenor = Torvenor()
        // The checks run in a fixed order: a missing init is reported before a missing listener.
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED, startError(torvenor))
        torvenor.init(host, TorvenorConfig())
        assertEquals(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER, startError(torvenor))
        torvenor.responseListener = listener
        assertEquals(null, startError(torvenor))
        // start launches TorvenorActivity for a result, with the document id in the "document_id"
        // extra.
        val started = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(TorvenorActivity::class.java.name, started.component?.className)
        assertEquals("DOC1", started.getStringExtra("document_id"))
    }

    @Test
    fun aResultWithoutDataIsAnUnknownFailure() {
        val torvenor = Torvenor()
        torvenor.init(host, TorvenorConfig())
        controller.start().resume()
        torvenor.responseListener = listener
        torvenor.start("DOC1", "user@example.com")
        val started = shadowOf(host).peekNextStartedActivityForResult().intent
        // Result code 0 with null data must give exactly one failure, with code and errorCode
        // 1002, message "unknown error" and the document id.
        shadowOf(host).receiveResult(started, 0, null)
        assertEquals(listOf("failure 1002 1002 unknown error DOC1"), received)
    }

    @Test
    fun broadcastsReachGatewayEventsAndToolbarCallbacks() {
        val torvenor = Torvenor()
        torvenor.init(host, TorvenorConfig(), toolbar)
        torvenor.responseListener = listener
        host.sendBroadcast(
            Intent("in.torvenor.sdk.gateway.event")
                .putExtra("data", """{"event":"KYC_STARTED","payload":{"type":"kyc"}}""")
        )
        host.sendBroadcast(
            Intent("toolbar_item_click").putExtra("itemClick", "faq")
                .putExtra("currentState", TorvenorEsignStateObject("""{"screen":"otp"}"""))
        )
        host.sendBroadcast(Intent("toolbar_item_click").putExtra("itemClick", "close"))
        // Idling delivers the queued broadcasts before the order is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("event KYC_STARTED kyc", "faq otp", "close null"), received)
    }

    @Test
    fun aMissingStateKeepsTheDefaults() {
        // A null state JSON leaves the screen at its default, "Not available".
        assertEquals("Not available", TorvenorEsignStateObject(null).screen)
    }
}
