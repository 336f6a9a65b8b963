/*
 * Launches TorvenorActivity with the workflow graph and a document id, then talks to
 * WorkflowFragment through the androidKycListener bridge on its WebView, as the page would.
 * Results for the host are read from the activity's result code and intent. Answers for the page
 * are read from the last URL loaded into the WebView, which carries a getUpiResponse call.
 * Location tests call the fragment's geolocation prompt and answer the activity's permission
 * request.
 */
package `in`.torvenor.sdk.kyc.workflow.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.GeolocationPermissions
import androidx.navigation.fragment.NavHostFragment
import config.GatewayUrls
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkflowFragmentTest {
    private lateinit var activity: TorvenorActivity
    private lateinit var fragment: WorkflowFragment
    private lateinit var page: AndroidKycListener

    /**
     * Runs only the tasks already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun result() = shadowOf(activity).resultIntent
    private fun postedToPage() = shadowOf(fragment.binding!!.webView).lastLoadedUrl

    @Before
    fun start() {
        // Set before the activity starts, so the workflow page is built from this base.
        System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
        val intent = Intent(RuntimeEnvironment.getApplication(), TorvenorActivity::class.java)
            .putExtra("config", TorvenorConfig())
            .putExtra("document_id", "DID-1")
            .putExtra("navigation_graph", zi.R.xml.workflow_graph)
        activity = Robolectric.buildActivity(TorvenorActivity::class.java, intent).setup().get()
        idle()
        // The first NavHostFragment holds WorkflowFragment as the graph's start.
        val navHost = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().first()
        fragment = navHost.childFragmentManager.fragments.filterIsInstance<WorkflowFragment>().first()
        page = shadowOf(fragment.binding!!.webView).getJavascriptInterface("androidKycListener") as AndroidKycListener
    }

    @Test
    fun pageStateAndSuccessReachTheHost() {
        // The last state the page sends is kept; its screen and step go into the success result
        // with the launch intent's document id.
        page.sendCurrentState("""{"screen":"pan","step":"3"}""")
        page.onSuccess()
        assertEquals(1001, shadowOf(activity).resultCode)
        assertEquals("pan|3|DID-1", "${result().getStringExtra("screen_name")}|${result().getStringExtra("step")}|${result().getStringExtra("document_id")}")
        assertEquals("pan", (result().getSerializableExtra("last_state") as TorvenorStateObject).screen)
    }

    @Test
    fun onlyAFailedPaymentEndsTheWorkflowWithItsLastState() {
        // A successful payment leaves the workflow running; a cancelled one finishes with 1002 and
        // the state sent with it.
        page.onPaymentResult(Activity.RESULT_OK, """{"screen":"upi"}""")
        assertFalse(activity.isFinishing)
        page.onPaymentResult(Activity.RESULT_CANCELED, """{"screen":"upi_failed"}""")
        assertEquals(1002, shadowOf(activity).resultCode)
        assertEquals("upi_failed", result().getStringExtra("screen_name"))
    }

    @Test
    fun upiAppAnswersArePostedToThePage() {
        val url = "upi://pay?pa=m@upi&am=1"
        // For a package that is not installed, the page gets status false with code 1101.
        page.openUpiApp("com.absent.upi", url)
        idle()
        assertEquals("""javascript:getUpiResponse({"status":false,"message":"UPI app not install in phone","statusCode":1101})""", postedToPage())

        val packages = shadowOf(activity.packageManager)
        // Installs an app whose activity handles VIEW intents with the upi scheme, so getUpiApps
        // lists it and openUpiApp can start it.
        packages.installPackage(PackageInfo().apply { packageName = "com.example.upi" })
        val component = ComponentName("com.example.upi", "com.example.upi.Pay")
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        assertEquals("com.example.upi", org.json.JSONArray(page.getUpiApps(url)).getJSONObject(0).getString("packageName"))
        page.openUpiApp("com.example.upi", url)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The app's response with Status FAILURE reaches the page as an authentication failure
        // with code 1104.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=FAILURE"))
        idle()
        assertEquals("""javascript:getUpiResponse({"status":false,"message":"UPI authentication failure","statusCode":1104})""", postedToPage())
    }

    @Test
    fun refusedLocationEndsTheWorkflow() {
        var allowed: Boolean? = null
        // Denying both permissions answers the page's callback with false and finishes with
        // TORVENOR_PERMISSIONS_REQUIRED, listing coarse then fine location.
        fragment.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(false, allowed)
        assertEquals(TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode, shadowOf(activity).resultCode)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            result().getStringArrayExtra("permissions")!!.toList())
    }

    @Test
    fun approximateLocationAloneKeepsTheWorkflowGoing() {
        val prompt = GeolocationPermissions.Callback { _, _, _ -> }
        fragment.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", prompt)
        val request = shadowOf(activity).lastRequestedPermission
        // Coarse granted with fine denied keeps the workflow running.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertFalse(activity.isFinishing)
        // the page asks again: coarse is granted, fine was turned down
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Fine location is marked for a rationale, so it may be asked again; the second prompt
        // with coarse held must still not end the workflow.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        fragment.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", prompt)
        assertFalse(activity.isFinishing)
    }
}
