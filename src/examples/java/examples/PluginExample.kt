/*
 * Acts as the Flutter engine for GarteDorPlugin. Attaching the plugin to a fake engine binding
 * captures the handler it registers, and send calls that handler directly while spinning the main
 * looper until a reply arrives. Calls follow the lifecycle order: config, initialize, user
 * session, captures, network calls against a local ApiServer, end of session and token
 * initialization. The image URIs from the captures feed the face-match call. At the end the views
 * are styled, then a second config with a bad colour is sent and the title is styled again.
 */
package examples

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import app.styling.ViewStyler
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import gartedor.flutter.GarteDorPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.DeviceCamera
import sdk.server.ApiServer
import java.io.File

/**
 * The Flutter engine's part: attaches GarteDorPlugin to an activity, sends each method call on
 * "garteDorSDK_flutter" with inputs from system properties, prints each reply, then styles a
 * TextView and a button with ViewStyler from the UI config that was sent.
 */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    /**
     * Filled by the BinaryMessenger passed at attach time, keyed by channel name. send looks up
     * "garteDorSDK_flutter" with getValue, which throws NoSuchElementException if it was never
     * registered.
     */
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /** Sends one call as the engine would and waits (running the main looper) for its reply. */
    private fun send(method: String, arguments: Map<String, Any?>? = null): Any? {
        // Written from the Result callbacks, which may run on the main looper while the loop below
        // idles it.
        var reply: Any? = null
        var answered = false
        // success and notImplemented both store a reply and mark the call answered. notImplemented
        // stores the text "notImplemented" as the reply.
        handlers.getValue("garteDorSDK_flutter").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; answered = true }
            override fun notImplemented() { reply = "notImplemented"; answered = true }
        })
        // Waits at most 15 seconds of wall time, sleeping 10 ms and draining the main looper on
        // each turn, so replies posted to the main thread get delivered. A call that never answers
        // prints "no reply" and returns null.
        val deadline = System.currentTimeMillis() + 15000
        while (!answered && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("$method -> ${if (answered) reply else "no reply"}")
        return reply
    }

    /**
     * Prints a colour as eight hex digits with alpha first. For example, opaque red 0xFFFF0000
     * prints as #FFFF0000.
     */
    private fun hex(color: Int?) = if (color == null) "none" else String.format("#%08X", color)

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = GarteDorPlugin()
        // The messenger lambda records each handler under its channel name in handlers, which is
        // how send reaches the plugin.
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, BinaryMessenger { name, handler -> handlers[name] = handler }))
        // Attached after the engine, so calls that need an activity find one.
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })

        // The default is a relative path, so it resolves against the working directory. The raw
        // text is sent as uiConfigMap and parsed again at the end for the bad-colour config.
        val uiConfig = File(prop("uiConfig", "src/examples/plugin-ui-config.json")).readText()
        send("garteDorSDKConfig", mapOf("uiConfigMap" to uiConfig, "connectTimeout" to 5000, "readTimeout" to 5000))
        send("initialize", mapOf("appId" to prop("appId", "demo-app"), "appKey" to prop("appKey", "demo-key"), "region" to prop("region", "INDIA")))
        send("startUserSession", mapOf("userId" to prop("userId", "user-42")))
        @Suppress("UNCHECKED_CAST")
        val map = Gson().fromJson(prop("map", """{"zeta":"z","alpha":{"delta":"d","beta":"b"}}"""), Map::class.java) as Map<String, Any?>
        send("sortJSONKeysAlphabetically", mapOf("map" to map))

        // What the camera sees: the image given, or a small file made here.
        val image = System.getProperty("image")?.let(::File)
            ?: File(activity.cacheDir, "document.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        DeviceCamera.show(image)
        DeviceCamera.showQrCode(prop("qr", "upi://pay?pa=demo@bank"))
        @Suppress("UNCHECKED_CAST")
        val doc = (send("startDocCapture", mapOf("hvDocConfig" to mapOf("documentSide" to "front"))) as Map<String, Any?>)["resultObj"] as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val face = (send("startFaceCapture") as Map<String, Any?>)["resultObj"] as Map<String, Any?>
        send("qrScanCaptureStart")

        // The server is stopped in finally with no delay, so a failing call still releases the
        // port.
        val server = ApiServer.start()
        try {
            // The port is read from the started server, so the endpoints reach whatever port it
            // bound.
            val base = "http://127.0.0.1:${server.address.port}"
            send("networkHelperMakeOCRCall", mapOf("endpoint" to "$base/ocr", "documentUri" to image.path,
                "parameters" to mapOf("documentType" to prop("documentType", "card")), "headers" to mapOf("referenceId" to "ref-1")))
            send("networkHelperMakeFaceMatchCall", mapOf("endpoint" to "$base/faceMatch", "documentUri" to doc["imageUri"],
                "faceUri" to face["imageUri"], "faceMatchMode" to "FACE_ID"))
        } finally {
            server.stop(0)
        }
        send("endUserSession")
        send("initializeWithToken", mapOf("appId" to prop("appId", "demo-app"), "accessToken" to prop("accessToken", "demo-token"), "region" to prop("region", "INDIA")))
        send("getSdkVersion")

        val title = TextView(activity).apply { text = "Title" }
        val button = MaterialButton(activity).apply { text = "Continue" }
        // Each call styles one aspect of the view. The font calls also take the activity as a
        // Context.
        ViewStyler.applyTitleTextColor(title)
        ViewStyler.applyTitleTextSize(title)
        ViewStyler.applyTitleTextAlignment(title)
        ViewStyler.applyTitleTextFont(title, activity)
        ViewStyler.applyPrimaryButtonBackground(button)
        ViewStyler.applyPrimaryButtonBorder(button)
        ViewStyler.applyPrimaryButtonRadius(button)
        ViewStyler.applyPrimaryButtonTextColor(button)
        ViewStyler.applyPrimaryButtonTextSize(button)
        ViewStyler.applyPrimaryButtonFont(button, activity)
        // textSize is printed in pixels, not in sp.
        println("title: color ${hex(title.currentTextColor)}, size ${title.textSize}px, gravity ${title.gravity}, font ${title.typeface != null}")
        println("button: background ${hex(button.backgroundTintList?.defaultColor)}, text ${hex(button.currentTextColor)}, size ${button.textSize}px, " +
            "border ${hex(button.strokeColor?.defaultColor)} ${button.strokeWidth}px, radius ${button.cornerRadius}px, font ${button.typeface != null}")

        // An invalid colour in a new config leaves the view as it was.
        val bad = JSONObject(uiConfig)
        // G is not a hex digit, so the default value is not a valid colour string.
        bad.getJSONObject("colors").put("titleTextColor", prop("badColor", "#12345G"))
        send("garteDorSDKConfig", mapOf("uiConfigMap" to bad.toString()))
        // Applied again to the same title. If the bad colour is skipped, the colour from the first
        // config is what prints below.
        ViewStyler.applyTitleTextColor(title)
        println("title after invalid colour ${bad.getJSONObject("colors").getString("titleTextColor")}: color ${hex(title.currentTextColor)}")
    }
}
