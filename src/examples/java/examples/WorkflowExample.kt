/*
 * Drives the KYC workflow screen end to end under Robolectric, playing the web page's side by
 * hand. Each scenario builds TorvenorActivity from workflowIntent, idles the main looper so the
 * navigation host can attach WorkflowFragment, and takes the JavaScript interface registered as
 * androidKycListener from the fragment's web view. The test calls that interface as the page's
 * script would. It then reads the outcome from the activity's shadow (result code and extras,
 * started activities, permission requests) or from the fragment's navigation controller. A fresh
 * start() gives a new activity, but the installed UPI package and the granted camera permission
 * remain for the rest of the test, so the order of scenarios matters.
 */
package examples

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import app.camera.CameraFragmentArgs
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import `in`.torvenor.sdk.kyc.workflow.ui.WorkflowFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host app's part in the KYC workflow: it starts TorvenorActivity with the workflow graph and
 * plays the page through androidKycListener, a UPI app's answer and the user's location refusal.
 * Inputs (system properties): state, cameraState, upiResponse.
 */
@RunWith(RobolectricTestRunner::class)
class WorkflowExample {
    /**
     * Page state JSON for sendCurrentState; setting the system property replaces the built-in
     * selfie step.
     */
    private val state = System.getProperty("state")
        ?: """{"screen":"selfie","state_code":"KYC_SELFIE","step":"2","message":"Take a selfie"}"""
    /**
     * Camera state JSON for sendCameraState: one user instruction under sub_actions and the
     * face-detection prompts under kycMessagingConstants.
     */
    private val cameraState = System.getProperty("cameraState")
        ?: """{"type":"SELFIE","title":"Selfie","description":"Look at the camera","sub_actions":[{"type":"USER_INSTRUCTION","description":"Remove your glasses"}],"kycMessagingConstants":{"preFaceDetect":{"message1":"No face found","message2":"Move closer"}}}"""
    /**
     * Query-style answer that the UPI app sends back as the "response" extra of its result intent.
     */
    private val upiResponse = System.getProperty("upiResponse")
        ?: "txnId=TXN1&responseCode=00&Status=SUCCESS&txnRef=REF1&ApprovalRefNo=AP1"
    /**
     * Payment link the page passes to both getUpiApps and openUpiApp.
     */
    private val upiUrl = "upi://pay?pa=merchant@upi&pn=Merchant&am=1.00"

    /**
     * One started workflow: the host activity, the fragment holding the web view, and the
     * interface the test calls in place of the page's script.
     */
    private class Workflow(val activity: TorvenorActivity, val fragment: WorkflowFragment, val page: AndroidKycListener)

    /**
     * Runs every task queued on the main looper, including view posts and fragment transactions,
     * so their effects show before the next read or print.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The two first() calls throw NoSuchElementException if the graph did not land on
     * WorkflowFragment, and the !! throws if the fragment's binding is not set yet.
     */
    private fun start(): Workflow {
        val activity = Robolectric.buildActivity(TorvenorActivity::class.java, workflowIntent()).setup().get()
        idle()
        val navHost = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().first()
        val fragment = navHost.childFragmentManager.fragments.filterIsInstance<WorkflowFragment>().first()
        /**
         * The shadow web view keeps each object given to addJavascriptInterface under its name, so
         * the test reaches the listener without running any script.
         */
        val page = shadowOf(fragment.binding!!.webView).getJavascriptInterface("androidKycListener") as AndroidKycListener
        return Workflow(activity, fragment, page)
    }

    /**
     * A missing result intent or key prints null. Array extras such as permissions become lists,
     * so their items print instead of the array's identity.
     */
    private fun printResult(label: String, activity: Activity) {
        val result = shadowOf(activity).resultIntent
        val extras = listOf("message", "screen_name", "step", "error_code", "document_id", "last_state", "permissions")
            .joinToString(", ") { key ->
                val value = result?.extras?.get(key)
                "$key=" + if (value is Array<*>) value.toList() else value
            }
        println("$label: resultCode=${shadowOf(activity).resultCode}, $extras")
    }

    /**
     * Registers a package with the shadow package manager and gives its PayActivity a filter for
     * ACTION_VIEW, the default category and the upi scheme, so a view intent for a upi link
     * resolves to it.
     */
    private fun installUpiApp(packageName: String) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = "Example UPI" }
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName; versionName = "2.1"; longVersionCode = 21; applicationInfo = appInfo
        })
        val component = ComponentName(packageName, "$packageName.PayActivity")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
    }

    @Test
    fun run() {
        // The page reports its state, then ends the workflow with success.
        var workflow = start()
        workflow.page.sendCurrentState(state)
        // ViewModelProvider returns the instance already stored for this activity if one exists,
        // so this reads the state the fragment's calls produced.
        val torvenorViewModel = ViewModelProvider(workflow.activity)[TorvenorViewModel::class.java]
        println("state parsed: ${torvenorViewModel.currentState.get()}")
        // onSuccess ends the workflow; the result the host would receive is then read from the
        // activity's shadow.
        workflow.page.onSuccess()
        printResult("host result on success", workflow.activity)

        // The page closes the workflow.
        workflow = start()
        workflow.page.sendCurrentState(state)
        workflow.page.close(-1000, "Closed by user", -1000, null)
        printResult("host result on close", workflow.activity)

        // UPI pay: the page lists the UPI apps, opens one, and gets its answer.
        installUpiApp("com.example.upi")
        // The package was installed before this start, so it is already visible when the page
        // lists the UPI apps.
        workflow = start()
        println("UPI apps: ${workflow.page.getUpiApps(upiUrl)}")
        workflow.page.openUpiApp("com.example.upi", upiUrl)
        // The shadow records the intent that openUpiApp started for a result. Passing that same
        // intent to receiveResult routes the answer back under the matching request code.
        val upiIntent = shadowOf(workflow.activity).nextStartedActivityForResult
        println("UPI app opened: ${upiIntent.intent.`package`} ${upiIntent.intent.data}")
        shadowOf(workflow.activity).receiveResult(upiIntent.intent, Activity.RESULT_OK, Intent().putExtra("response", upiResponse))
        // Idled first, so that anything the result handler posted to the main thread has run
        // before lastLoadedUrl is read.
        idle()
        println("posted to page: ${shadowOf(workflow.fragment.binding!!.webView).lastLoadedUrl}")

        // The page asks for the location and the user refuses the permission.
        workflow.fragment.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", GeolocationPermissions.Callback { origin, allow, _ ->
            println("page's geolocation callback: origin=$origin allow=$allow")
        })
        // Reads the permission request that the geolocation prompt led the activity to make.
        val request = shadowOf(workflow.activity).lastRequestedPermission
        println("permissions asked: ${request.requestedPermissions.toList()}")
        // Answers with the same request code and marks every requested name as PERMISSION_DENIED,
        // which plays a user who refuses; the result has to be delivered by hand here.
        workflow.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        idle()
        printResult("host result on location refused", workflow.activity)

        // The page sends the camera state and asks for a photo with capture: the camera opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        workflow = start()
        workflow.page.sendCameraState(cameraState)
        // The chooser parameters ask for an image with capture enabled. The callback only prints
        // whatever file list comes back, null included.
        workflow.fragment.onShowFileChooser(ValueCallback { println("file callback: ${it?.toList()}") }, FileRequest("image/*", true))
        idle()
        // The !! calls throw if the back stack has no current entry or that entry has no
        // arguments.
        val navController = workflow.fragment.findNavController()
        println("destination opened: ${navController.currentDestination?.displayName}")
        println("camera arguments: ${CameraFragmentArgs.fromBundle(navController.currentBackStackEntry!!.arguments!!)}")
    }

}
