/*
 * Exercises the Flutter plugin without a Flutter engine. A fake BinaryMessenger records the
 * handler registered for each channel name. send() calls the "garteDorSDK_flutter" handler
 * directly with a MethodCall and a Result that stores the reply. Replies can arrive from other
 * threads, so send() polls while draining the main looper. The tests cover config, init and
 * session calls, handing the activity over across a configuration change, capture replies shaped
 * as resultObj/errorObj maps, and network helpers that post files to a local ApiServer.
 */
package gartedor.flutter

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.CaptureSdk
import sdk.DeviceCamera
import sdk.server.ApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GarteDorPluginTest {
    /**
     * Filled by the messenger lambda when the plugin registers its channel in onAttachedToEngine.
     */
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private lateinit var activity: Activity
    private val plugin = GarteDorPlugin()

    @Before
    fun attach() {
        // The plugin must be attached to both the engine, which registers the handler, and an
        // activity before any send() call.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, BinaryMessenger { name, handler -> handlers[name] = handler }))
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })
    }

    private fun send(method: String, arguments: Map<String, Any?>? = null): Any? {
        // The reply starts as the test instance itself. This is a marker that no real reply can
        // equal, including null. If the deadline passes, the marker is returned unchanged.
        var reply: Any? = this
        handlers.getValue("garteDorSDK_flutter").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Sleeping gives worker threads time to run. Idling runs the main-thread posts that
        // deliver the reply. The wait gives up after 10 s.
        val deadline = System.currentTimeMillis() + 10000
        while (reply === this && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    @Test
    fun settingsSessionsAndHelpersAnswerOverTheChannel() {
        // A malformed JSON config is still acknowledged.
        assertEquals("sdk config set", send("garteDorSDKConfig", mapOf("uiConfigMap" to "{not json")))
        assertEquals("Initialized", send("initialize", mapOf("appId" to "app", "appKey" to "key", "region" to "INDIA")))
        // An empty userId starts a session, but a missing userId key answers false.
        assertEquals(true, send("startUserSession", mapOf("userId" to "")))
        assertEquals(false, send("startUserSession", mapOf()))
        // Keys come back sorted: {b:1, a:2} becomes {"a":2,"b":1}.
        assertEquals("""{"a":2,"b":1}""", send("sortJSONKeysAlphabetically", mapOf("map" to mapOf("b" to 1, "a" to 2))))
        // An unknown method is answered through notImplemented.
        assertEquals("notImplemented", send("getSdkVersion"))
    }

    @Test
    fun aConfigurationChangeHandsTheNewActivityOn() {
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Detaching clears the activity. Reattaching must bind exactly the recreated instance.
        plugin.onDetachedFromActivityForConfigChanges()
        assertNull(plugin.activity)
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding { recreated })
        assertSame(recreated, plugin.activity)
    }

    @Test
    fun captureRepliesCarryTheResultOrTheErrorAndForgetTheLastConfig() {
        // show(null) makes the camera produce no file, so the reply carries CAPTURE_ERROR and no
        // result.
        DeviceCamera.show(null)
        val failed = send("startFaceCapture") as Map<*, *>
        assertNull(failed["resultObj"])
        assertEquals(CaptureSdk.CAPTURE_ERROR, (failed["errorObj"] as Map<*, *>)["errorCode"])

        // With a 3-byte image, a back-side config names the output document_back.jpg. The next
        // call, which has no config, falls back to document_front.jpg.
        DeviceCamera.show(File(activity.cacheDir, "id.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        val back = send("startDocCapture", mapOf("hvDocConfig" to mapOf("documentSide" to "back"))) as Map<*, *>
        assertNull(back["errorObj"])
        assertTrue(((back["resultObj"] as Map<*, *>)["imageUri"] as String).endsWith("/document_back.jpg"))
        val front = send("startDocCapture") as Map<*, *>
        assertTrue(((front["resultObj"] as Map<*, *>)["imageUri"] as String).endsWith("/document_front.jpg"))
    }

    @Test
    fun networkCallsPostTheFilesAndPassOnTheAnswerOrTheError() {
        val image = File(activity.cacheDir, "card.jpg").apply { writeBytes(ByteArray(5)) }
        val server = ApiServer.start()
        try {
            // The server's bound port is read at run time, so the URL points at this test's own
            // instance.
            val base = "http://127.0.0.1:${server.address.port}"
            val ocr = send("networkHelperMakeOCRCall", mapOf("endpoint" to "$base/ocr", "documentUri" to image.path,
                "parameters" to mapOf("documentType" to "card"))) as Map<*, *>
            assertNull(ocr["errorObj"])
            val answer = (ocr["resultObj"] as Map<*, *>)["apiResult"] as String
            // The echoed answer shows that the parameters arrived as form fields and that the file
            // arrived with its 5 bytes.
            assertTrue(answer, answer.contains(""""fields":{"documentType":"card"}""") && answer.contains(""""size":5"""))

            val match = send("networkHelperMakeFaceMatchCall", mapOf("endpoint" to "$base/faceMatch", "documentUri" to image.path,
                "faceUri" to File(activity.cacheDir, "missing.jpg").path)) as Map<*, *>
            assertNull(match["resultObj"])
            assertEquals(CaptureSdk.NETWORK_ERROR, (match["errorObj"] as Map<*, *>)["errorCode"])
        } finally {
            // stop(0) shuts the server down without waiting, and it runs even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
