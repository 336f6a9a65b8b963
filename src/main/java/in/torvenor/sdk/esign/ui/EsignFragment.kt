/*
 * Connects a web page in the inherited WebView to native eSign and UPI mandate flows. The page
 * calls in through the listener objects registered in onCreate, which reach sendEsignEvent2,
 * openUpiIntent2, getInstalledApps2 and sendEvent2. The eSign event is stored in esignViewModel
 * first, because later result handlers read it. Each external activity is started through one of
 * three result launchers, and its reply is turned into JSON and passed back to the page through
 * javascript: URLs posted to the main looper. Final outcomes go through close, which also
 * publishes a result bundle; in face mode a missing RD app is polled for in onResume before the
 * NSDL launch resumes.
 */
package `in`.torvenor.sdk.esign.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.ecs.cdslxsds.ESignLibApiParams
import com.ecs.dbsekycapi.ESignActivity
import com.ixrotia.egov.esignaar.NsdlEsignActivity
import constants.EsignConstants
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.EsignEvent
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import kj.UpiAppInfo
import kj.UpiResponseParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import upi.TransactionStatus
import upi.UpiAppRegistry
import viewmodel.EsignViewModel

/**
 * Implements both listener interfaces so that the bridge objects built in onCreate can call back
 * into this fragment.
 */
internal class EsignFragment :
    WebviewFragment(), EsignListener.EsignEventListener,
    AndroidListener.AndroidEventListener {

    /**
     * Only read in this class, in onDestroy, where it is dismissed.
     */
    var dialog: AlertDialog? = null

    /**
     * Whether this dialog is showing decides two things in onResume: whether the install-progress
     * dialog is shown, and whether launchNsdlEsign runs once the app appears.
     */
    var progressDialog: AlertDialog? = null
    /**
     * Holds the polling job from onResume so that its isActive state can be checked before another
     * one is started.
     */
    private var faceRdCheck: Job? = null

    /**
     * All three launchers are created as fields because the Activity Result API requires
     * registration before the fragment is created.
     */
    private val nsdlLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSignedResult(result)
        }
    private val esignLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleEsignResult(result)
        }
    private val upiLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleUpiMandateResult(result)
        }


    /**
     * Scoped to the host activity; it supplies config, environment and identifier to every flow
     * here.
     */
    val torvenorViewModel by activityViewModels<TorvenorViewModel>()

    /**
     * Scoped to the parent fragment, so the event and esignState live there; requireParentFragment
     * throws if this fragment is not nested.
     */
    val esignViewModel by viewModels<EsignViewModel>(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { EsignViewModel.Factory },
    )

    /**
     * On RESULT_OK the ERROR extra picks the XML to forward, so ERROR=true sends ESIGN_ERROR_XML
     * and anything else sends ESIGN_RESPONSE_XML. Every other result code forwards
     * ESIGN_RESPONSE_XML, which may be null; org.json then drops the msg key instead of storing
     * null.
     */
    private fun handleEsignResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {

            val error = result.data?.getBooleanExtra("ERROR", false)
            val responseXml = if (error == true) {
                result.data?.getStringExtra("ESIGN_ERROR_XML")
            } else {
                result.data?.getStringExtra("ESIGN_RESPONSE_XML")
            }


            postResultToWeb(responseXml)
        } else {
            postResultToWeb(result.data?.getStringExtra("ESIGN_RESPONSE_XML"))
        }
    }


    /**
     * Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves the page
     * without a reply.
     */
    private fun handleSignedResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val signedResult = result.data?.getStringExtra("signedResponse")
            postResultToWeb(signedResult)
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            close(
                -1000,
                "Signing cancelled",
                -1000,
                viewModel.getUrl(torvenorViewModel, requireContext())
            )
        }
    }

    /**
     * Starts from code 1104 and the failure message, and only a parsed SUCCESS status switches to
     * 1103. A missing response extra, a parse exception, FAILURE or any other status all post
     * false with 1104.
     */
    private fun handleUpiMandateResult(result: ActivityResult) {
        var paymentStatusCode = 1104
        var message = "UPI authentication failure"
        val isSuccess = result.data?.getStringExtra("response")?.let {
            try {
                when (UpiResponseParser.parse(it).transactionStatus) {
                    TransactionStatus.SUCCESS -> {
                        paymentStatusCode = 1103
                        message = "Mandate created successfully"
                        true
                    }

                    TransactionStatus.FAILURE -> false

                    else -> false
                }
            } catch (e: Exception) {
                false
            }
        } ?: false
        postUpiStatus(
            status = isSuccess,
            message = message,
            statusCode = paymentStatusCode
        )
    }

    /**
     * The event is saved before any launch because launchNsdlEsign, the CVL branch and
     * postResultToWeb all read it from esignViewModel. Only "cvl" goes to ESignActivity; "NSDL_V2"
     * and every other provider take the same NSDL path, each guarded by the face RD check.
     */
    override fun sendEsignEvent2(
        txnId: String?,
        docId: String?,
        xml: String?,
        aadhaarId: String?,
        type: String?,
        sdi: String?,
        provider: String?
    ) {
        esignViewModel.event = EsignEvent(txnId, docId, xml, aadhaarId, type, sdi, provider)
        Log.d("EsignTest", "onEsignEvent $provider")
        if (provider == "NSDL_V2") {

            Log.d(TAG, "onEsignEvent283: ${esignViewModel.event?.type} ${esignViewModel.event?.txnId}")

            // In FACE mode without the RD app, the download dialog is shown instead of launching;
            // the launch then continues from onResume once the app is present.
            if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE && !isFaceRdInstalled()) {
                CoroutineScope(Dispatchers.Main).launch {
                    DownloadRdServiceDialogContinuation.show(this@EsignFragment)
                }
            } else {
                launchNsdlEsign()
            }
        } else if (provider == "cvl") {
            Log.d(TAG, "onEsignEvent294: ${esignViewModel.event?.type} ${esignViewModel.event?.txnId}")
            try {
                // CVL maps the environment to PROD or UAT, whereas launchNsdlEsign uses PROD or
                // PREPROD.
                val env = if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) {
                    "PROD"
                } else {
                    "UAT"
                }
                val params = ESignLibApiParams()
                // A missing event or missing XML becomes an empty request string.
                params.requestXML = esignViewModel.event?.xml ?: ""
                params.environment = (env)

                val intent = Intent(requireContext(), ESignActivity::class.java)
                intent.putExtra("API_PARAMS", params)

                esignLauncher.launch(intent)
            } catch (e: Exception) {
                // Any exception from building or launching the intent shows a toast and closes
                // with response code 1002 and the ESP_APP_NOT_INSTALLED code.
                Toast.makeText(
                    requireContext(),
                    TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                    Toast.LENGTH_SHORT
                ).show()
                close(
                    1002,
                    TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                    TorvenorErrorCode.ESP_APP_NOT_INSTALLED.errorCode,
                    viewModel.getUrl(torvenorViewModel, requireContext())
                )

            }
        } else {
            if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE && !isFaceRdInstalled()) {
                CoroutineScope(Dispatchers.Main).launch {
                    DownloadRdServiceDialogContinuation.show(this@EsignFragment)
                }
            } else {
                launchNsdlEsign()
            }
        }

    }

    /**
     * Pins the view intent to the given package. When no activity resolves, status 1101 is posted,
     * and postUpiStatus shows a toast only for that code.
     */
    override fun openUpiIntent2(packageName: String, intentUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(intentUrl)
        intent.`package` = packageName
        if (intent.resolveActivity(
                requireContext().packageManager
            ) != null
        ) {
            upiLauncher.launch(intent)
        } else {
            postUpiStatus(false, "UPI app not install in phone", 1101)
        }
    }

    /**
     * For event type "seed", sdi is sent as documentId with seeding true; otherwise docId is sent
     * with seeding false. The JSON text is inlined as the argument of androidEsignComplete and
     * loaded on the main looper, because WebView calls must run on the UI thread. A null binding
     * skips the call.
     */
    private fun postResultToWeb(signedResult: String?) {
        val temp = JSONObject()
        try {

            // check if seeding
            if (esignViewModel.event?.type == "seed") {
                temp.put("documentId", esignViewModel.event?.sdi)
                temp.put("seeding", true)
            } else {
                temp.put("documentId", esignViewModel.event?.docId)
                temp.put("seeding", false)
            }
            temp.put("msg", signedResult)
            temp.put("identifier", torvenorViewModel.identifier)
            temp.put("obj", esignViewModel.event?.aadhaarId)
            temp.put("txnId", esignViewModel.event?.txnId)
            temp.put("method", "FP")
            temp.put("provider", esignViewModel.event?.provider)
            val tempString = temp.toString()
            Handler(Looper.getMainLooper()).post {
                binding?.webView?.loadUrl("javascript:androidEsignComplete($tempString)")
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Reached from sendEsignEvent2 and from the onResume poll once the face RD app is installed.
     */
    fun launchNsdlEsign() {
        try {

            // NSDL uses PREPROD outside production, not UAT as the CVL branch does.
            val env = if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) {
                "PROD"
            } else {
                "PREPROD"
            }
            val intent = Intent(
                requireContext(), NsdlEsignActivity::class.java
            )
            // Sets an action on top of the explicit component, and passes the event XML as msg
            // with the environment.
            intent.action = "com.ixrotia.egov.esign.rdservice.fp.CAPTURE"
            intent.putExtra("msg", esignViewModel.event?.xml)
            intent.putExtra("env", env)
            intent.putExtra("returnUrl", "com.example.esign2sdk")
            nsdlLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                Toast.LENGTH_SHORT
            ).show()
            close(
                1002,
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.errorCode,
                viewModel.getUrl(torvenorViewModel, requireContext())
            )

        }
    }

    /**
     * super.close runs first, and then the result bundle is published under "torvenor_result" on the
     * activity's fragment manager.
     */
    override fun close(
        responseCode: Int,
        message: String,
        errorCode: Int,
        failingUrl: String?
    ) {
        // The parent close runs first, so its own handling happens before the bundle is built.
        super.close(responseCode, message, errorCode, failingUrl)

        val bundle = bundleOf(
            "message" to message,
            "response_code" to responseCode,
            "screen_name" to esignViewModel.esignState?.lastState?.screen,
            "esign_state" to esignViewModel.esignState,
            "error_code" to errorCode,
            "failing_url" to failingUrl
        )

        // The message is treated as a payload only if it parses as a JSON object. For example,
        // {"npci_txn_id":"T1"} gives npci_txn_id T1 and the message "Authentication Success". An
        // array, plain text or an empty string throws JSONException and keeps the original text.
        val isPayloadValid = try {
            JSONObject(message)
            true
        } catch (e: JSONException) {
            false
        }
        if (isPayloadValid) {
            try {
                val payload = JSONObject(message)

                if (payload.has("npci_txn_id"))
                    bundle.putString("npci_txn_id", payload.getString("npci_txn_id"))

                bundle.putString("message", "Authentication Success")
            } catch (e: JSONException) {
                // ignore
            }
        } else {
            // Writes the same text already put into the bundle above, so non-JSON messages pass
            // through unchanged.
            bundle.putString("message", message)
        }

        requireActivity().supportFragmentManager.setFragmentResult("torvenor_result", bundle)
    }

    /**
     * API 33 and later need the ResolveInfoFlags overload. The result is null when the fragment
     * has no context.
     */
    private fun queryActivities(intent: Intent): List<ResolveInfo>? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.packageManager?.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0)
            )
        } else {
            context?.packageManager?.queryIntentActivities(
                intent,
                0
            )
        }
    }

    /**
     * Used for success as well as failure, even though the page function is named for failure.
     */
    fun postUpiStatus(status: Boolean, message: String, statusCode: Int) {
        val payload = JSONObject()
        payload.put("status", status)
        payload.put("message", message)
        payload.put("statusCode", statusCode)

        // Posted to the main looper for the WebView call and the toast; only code 1101 shows a
        // toast.
        Handler(Looper.getMainLooper()).post {
            binding?.webView?.loadUrl("javascript:getUpiFailureFromMobileSDK($payload)")

            if (statusCode == 1101) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The package is chosen by environment: the production package or the nonprod one. The check
     * is true when at least one activity resolves for an intent that has only that package set.
     * The onResume poll calls it from Dispatchers.Default.
     */
    fun isFaceRdInstalled(): Boolean {
        val packageName =
            if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "in.gov.uidai.facerd" else "in.gov.uidai.facerd.nonprod"
        val intentServices = Intent()
        intentServices.setPackage(packageName)


        return queryActivities(intentServices)?.iterator()?.hasNext() == true
    }


    // utils

    @Throws(PackageManager.NameNotFoundException::class)
    private fun buildAppInfo(packageName: String): UpiAppInfo {
        // getApplicationInfo and getPackageInfo throw NameNotFoundException for a missing package,
        // and @Throws passes that to getInstalledApps2.
        val appInfo = UpiAppInfo()

        appInfo.packageName = packageName

        // With no context the chain is null and toString() yields the text "null" as the app name.
        appInfo.appName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.packageManager?.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0)
            )?.let { info ->
                context?.packageManager?.getApplicationLabel(info)
            }
        } else {
            context?.packageManager?.getApplicationInfo(
                packageName, 0
            )?.let { info ->
                context?.packageManager?.getApplicationLabel(info)
            }
        }.toString()

        val pInfo: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.packageManager?.getPackageInfo(
                packageName, PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            context?.packageManager?.getPackageInfo(packageName, 0)
        }
        appInfo.versionName = pInfo?.versionName.toString()
        // longVersionCode exists from API 28; older releases widen the int versionCode.
        appInfo.versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo?.longVersionCode
        } else {
            pInfo?.versionCode?.toLong()
        }
        return appInfo
    }

    /**
     * The cancel message and the JS interfaces are set on the shared viewModel after
     * super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate: signFag")
        super.onCreate(savedInstanceState)
        viewModel.cancelMessage = EsignConstants.CANCELED_MESSAGE
        viewModel.jsInterfaces.add(JSInterface("androidListener", AndroidListener(this)))

        // androidEsignListener is exposed only in OTP, FP, IRIS and FACE modes; other modes get
        // only the Android and state-change bridges.
        if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.OTP || torvenorViewModel.config.serviceMode == TorvenorServiceMode.FP || torvenorViewModel.config.serviceMode == TorvenorServiceMode.IRIS || torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE) {
            viewModel.jsInterfaces.add(JSInterface("androidEsignListener", EsignListener(this)))
        }

        viewModel.jsInterfaces.add(
            JSInterface(
                "androidStateChangeListener", StateChangeListener(esignViewModel, torvenorViewModel)
            )
        )
    }


    /**
     * Both dialogs are dismissed before destruction so that no window outlives the fragment.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        dialog?.dismiss()
        super.onDestroy()

    }


    /**
     * Runs only while a face RD install is pending.
     */
    override fun onResume() {
        super.onResume()
        //Checking again for facerd if initiated for installing facerd
        if (esignViewModel.isFaceRdInstallPending) {
            // A null progressDialog makes this false, so no install dialog is shown in that case.
            if (progressDialog?.isShowing == false) {
                progressDialog?.dismiss()

                CoroutineScope(Dispatchers.Main).launch {
                    InstallProgressDialogContinuation.show(this@EsignFragment)
                }
            }

            // This polls every 3 s until the face RD app appears. The loop ends only on install or
            // when lifecycleScope is cancelled. A resume while it runs starts no second loop.
            if (faceRdCheck?.isActive != true) faceRdCheck = lifecycleScope.launch(Dispatchers.Default) {
                // Outside FACE mode the job ends at once and isFaceRdInstallPending stays true.
                if (torvenorViewModel.config.serviceMode != TorvenorServiceMode.FACE) return@launch
                while (!isFaceRdInstalled()) {
                    // facerd check
                    delay(3000)
                }
                // Cleared before launching, so later resumes stop polling.
                esignViewModel.isFaceRdInstallPending = false
                // The NSDL launch happens only if the progress dialog is still showing; if it was
                // dismissed, the flag is cleared without launching.
                if (progressDialog?.isShowing == true) {
                    launchNsdlEsign()
                }
                progressDialog?.dismiss()
            }

        }
    }

    /**
     * Builds the app list for the page as a string. Any exception, including NameNotFoundException
     * from buildAppInfo, returns null.
     */
    override fun getInstalledApps2(intentUrl: String): String? {

        try {

            // LinkedHashSet keeps the order in which apps were found.
            val queryResults = LinkedHashSet<UpiAppInfo>()

            // Apps that can handle the URL
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The flag is set only on API 30 and later, where it exists.
                intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }

            // First pass: every activity that resolves the URL as given.
            queryActivities(intent)?.forEach { res ->
                val packageName = res.activityInfo.packageName

                queryResults.add(buildAppInfo(packageName))
            }

            // UPI apps check
            if (intentUrl.contains("upi://mandate")) {
                // For mandate URLs, each registry package is queried again by reusing the same
                // intent with its package set, which adds registry apps the first pass may not
                // have returned.
                UpiAppRegistry.packageNames().forEach { packageName ->
                    // filter allowed apps
                    intent.`package` = packageName
                    queryActivities(intent)?.forEach { res ->
                        val packageName = res.activityInfo.packageName

                        queryResults.add(buildAppInfo(packageName))
                    }
                }
            }

            // The collected apps are encoded through UpiAppRegistry and sent to the page as text.
            return UpiAppRegistry.encode(queryResults).toString()
        } catch (e: Exception) {
        }
        return null
    }

    override fun sendEvent2(eventName: String?, sdkEvent: String?, error: String?) {
        print("***************onEsignResponse********** data $sdkEvent txnId $eventName")
        // A non-null error maps to -1000 and a null one to 1001. The same number is sent as
        // both response and error code.
        val responseCode: Int = if (error != null) -1000
        else 1001
        // sdkEvent is forced non-null and becomes the message that close tries to parse as JSON.
        close(responseCode, sdkEvent!!, responseCode, viewModel.getUrl(torvenorViewModel, requireContext()))
    }

    companion object {
        private const val TAG = "TAG"
    }
}
