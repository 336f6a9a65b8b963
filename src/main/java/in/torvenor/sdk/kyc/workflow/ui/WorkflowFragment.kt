/*
 * Runs a KYC web workflow in a WebView and connects the page to native Android features: file
 * picking, photo and video capture, geolocation, offline eKYC upload and UPI app hand-off. Web
 * chrome callbacks save the page's pending callback, params or origin in the shared viewModel.
 * They then go through runtime permission requests, a location-settings check or navigation to a
 * capture screen, and the result launchers registered as fields deliver each outcome back into
 * those saved callbacks. Capture and offline eKYC screens answer through fragment result listeners
 * set in onCreate. Every end state, success or error, leaves through sendResultToHost, which posts
 * a "torvenor_result" bundle to the activity's fragment manager.
 */
package `in`.torvenor.sdk.kyc.workflow.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.security.ProviderInstaller
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import kj.UpiAppInfo
import kj.UpiAppUtils
import kj.UpiResponseParser
import mj.TorvenorWebCallbacks
import nj.KycNavDirections
import oj.WorkflowViewModel
import org.json.JSONObject
import upi.TransactionStatus
import zi.R

/**
 * Extends WebviewFragment, whose viewModel, binding and onBackPressedCallback it uses, and
 * implements the TorvenorWebCallbacks overrides below.
 */
class WorkflowFragment : WebviewFragment(), TorvenorWebCallbacks {

    /**
     * Kept as a field, so every requestLocationEnable call adds one more LocationRequest to the
     * same builder, and each built settings request carries all the requests added so far.
     */
    private val locationSettingsBuilder = LocationSettingsRequest.Builder()

    /**
     * Activity-scoped, so the host activity and sibling fragments see the same instance; supplies
     * documentId and the URL reported as failing_url.
     */
    private val torvenorViewModel: TorvenorViewModel by activityViewModels()

    /**
     * Fragment-scoped and built through WorkflowViewModel.factory(); its stateObject and
     * cameraStateObject feed navigation arguments and the result bundle.
     */
    private val workflowViewModel: WorkflowViewModel by viewModels {
        WorkflowViewModel.factory()
    }

    /**
     * Held so onStop can dismiss the upload-source dialog before the fragment stops.
     */
    private var dialog: AlertDialog? = null

    /**
     * Receives the system dialog that asks the user to turn on location. The third invoke argument
     * is the WebView's retain flag, so the page's grant or denial is never remembered across
     * requests.
     */
    private val locationSettingsLauncher = registerForActivityResult(
        StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, true, false)
        } else {
            viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, false, false)
            // Refusing to enable location ends the whole workflow, not just the page's location
            // request.
            finishWithError(
                TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED.errorCode,
                TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED.message
            )
        }
    }

    // Status codes sent to the page: 1103 success, 1104 failure
    private var upiAppLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        var message = "UPI authentication failure"
        // Defaults describe failure; only a parsed SUCCESS status switches them to 1103 and the
        // success text.
        var statusCode = 1104

        // Every other path (no result data, no "response" extra, a non-success status or a parser
        // exception) yields false with the failure defaults. For example, a cancelled UPI app
        // usually returns no data, which gives status false and code 1104.
        val status = if (result.data != null) {
            val response = result.data?.getStringExtra("response")
            if (response != null) {
                try {
                    when (UpiResponseParser.parse(response).transactionStatus){
                        TransactionStatus.SUCCESS -> {
                            message = "UPI authentication successfully"
                            statusCode = 1103
                            true
                        }
                        else -> false
                    }
                } catch (e: Exception) {
                    false
                }
            }else{
                false
            }
        } else {
            false
        }
       // Sent whatever the activity result code was, so the page always gets an answer to its UPI
       // launch.
       postUpiResponse(status = status,message = message,statusCode = statusCode)
    }

    /**
     * Completes the WebView's pending file request. A picked item URI is turned into the array by
     * parseResult; otherwise an empty array is sent, so the request is always answered as the
     * WebView file-chooser contract expects.
     */
    private val fileChooserLauncher =
        registerForActivityResult(StartActivityForResult()) { result ->
            if (result.data?.data != null) {
                viewModel.filePathCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        result.resultCode,
                        result.data
                    )
                )
            } else {
                viewModel.filePathCallback?.onReceiveValue(arrayOf())
            }
        }

    /**
     * One launcher serves both location and camera/microphone requests, and the keys present in
     * the result map tell them apart.
     */
    private val permissionLauncher =
        registerForActivityResult(RequestMultiplePermissions()) { permissionMap ->
            val deniedPermissions = mutableListOf<String>()
            var message = ""
            // True whenever either location permission was part of the request, whether granted or
            // not.
            val geoLocation =
                permissionMap.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionMap.containsKey(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )

            // Worked case: coarse granted and fine denied leaves deniedPermissions empty, so the
            // flow goes on to requestLocationEnable.
            for (permission in permissionMap) {
                // Approximate location alone serves the page, so fine location then counts as granted.
                if (!permission.value && !(permission.key == Manifest.permission.ACCESS_FINE_LOCATION &&
                            permissionMap[Manifest.permission.ACCESS_COARSE_LOCATION] == true)) {
                    deniedPermissions.add(permission.key)
                }
            }

            // Message priority is location, then camera, then microphone. A camera-plus-microphone
            // request where only RECORD_AUDIO was denied still shows the camera text, because the
            // CAMERA key is present.
            if (deniedPermissions.size > 0) {
                if (geoLocation) {
                    message = "Please allow coarse and fine location permission"
                } else if (permissionMap.containsKey(Manifest.permission.CAMERA)) {
                    message = "Please allow camera permission"
                } else if (permissionMap.containsKey(Manifest.permission.RECORD_AUDIO)) {
                    message = "Please allow microphone permission"
                }

                if (message.isNotEmpty()) {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                }

                if (geoLocation) {
                    // deniedPermissions is non-empty in this branch, so the page is always told
                    // the request was denied.
                    viewModel.geoLocationPermissionCallback?.invoke(
                        viewModel.geoLocationOrigin, deniedPermissions.isEmpty(), false
                    )
                }
                // Any denial ends the workflow and passes the denied names to the host as
                // "permissions".
                finishWithError(
                    TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                    TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                    deniedPermissions.toTypedArray()
                )
            } else {
                // With everything granted, a location request continues to the device-settings
                // check. Otherwise the grant came from a camera request, so the chooser is
                // replayed with the saved callback and params, and checkCameraPermissions now
                // passes.
                if (geoLocation) {
                    requestLocationEnable()
                } else {
                    onShowFileChooser(viewModel.filePathCallback, viewModel.fileChooserParams)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the cancel message on the base fragment's shared view model.
        viewModel.setCancelMessage(R.string.cancel_message)

        try {
            // Asks Google Play services to update the security provider. Any failure is ignored,
            // so the workflow still starts without the update.
            ProviderInstaller.installIfNeeded(requireContext())
        } catch (e: Exception) {
        }

        // Capture screens reply under "camera_capture". A retake reopens the chooser with the
        // stored params; otherwise the captured URI, or an empty array, completes the page's
        // pending file request.
        setFragmentResultListener("camera_capture") { _, result ->
            if (result.getBoolean("retake")) {
                onShowFileChooser(viewModel.filePathCallback, viewModel.fileChooserParams)
            } else {
                // API 33 added the typed getParcelable; older releases only have the untyped form.
                val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.getParcelable("fileUri", Uri::class.java)
                } else {
                    result.getParcelable("fileUri")
                }
                if (fileUri != null) {
                    viewModel.filePathCallback?.onReceiveValue(arrayOf(fileUri))
                } else {
                    viewModel.filePathCallback?.onReceiveValue(arrayOf())
                }
            }
        }

        // Gives page scripts an object named "androidKycListener" that holds both view models and
        // this fragment.
        viewModel.jsInterfaces.add(
            JSInterface("androidKycListener", AndroidKycListener(workflowViewModel, torvenorViewModel,this))
        )

        // Registered on the activity's fragment manager so the offline eKYC screen's result
        // reaches this fragment; with this fragment as lifecycle owner the listener is removed
        // when it is destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "offline_ekyc_workflow_result", this
        ) { _, result ->
            val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.getParcelable("aadhaar_xml", Uri::class.java)
            } else {
                result.getParcelable("aadhaar_xml")
            }
            // Unlike the camera path, a missing file completes the request with null instead of an
            // empty array.
            viewModel.filePathCallback?.onReceiveValue(if (fileUri != null) arrayOf(fileUri) else null)
            // Steps run in order: the file is delivered first, then the share code is written into
            // the page's input and an input event is fired so the page's bindings notice it, then
            // the upload is started, then the page receives the response code and message.
            binding?.webView.apply {
                this?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementById('offline-kyc-share-code');if(inputElement){inputElement.value = \"${result.getString("share_code")}\";var el2 = angular.element(inputElement); el2.triggerHandler('input');}}) ();")
            }

            binding?.webView.apply {
                this?.loadUrl("javascript:uploadOfflineKycFile('${result.getString("share_code")}')")
            }

            // Bundle.getInt gives 0 when the key is missing.
            val responseCode = result.getInt("response_code")
            val responseMessage = result.getString("message")

            binding?.webView.apply {
                this?.loadUrl("javascript:offlineKycSDKCallback('${responseCode}','${responseMessage}')")
            }
        }
    }


    /**
     * Callback and params are stored before any branching, because the permission launcher, the
     * capture result listener and a retake all replay the chooser from these saved values.
     */
    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        viewModel.filePathCallback = filePathCallback
        viewModel.fileChooserParams = fileChooserParams
        var isImageOnly = false
        var isVideoOnly = false
        fileChooserParams?.acceptTypes?.forEach {
            if (!isImageOnly) {
                isImageOnly = it.startsWith("image")
            }
            if (!isVideoOnly) {
                isVideoOnly = it.startsWith("video")
            }
        }
        // With capture requested, the flow goes straight to a capture screen. A false permission
        // check means a request was launched (the flow resumes in permissionLauncher) or the
        // workflow was already ended.
        if (fileChooserParams?.isCaptureEnabled == true) {
            if (!checkCameraPermissions(isImageOnly)) return
            if (isImageOnly) {
                // Requires cameraStateObject to be set by the workflow before the page asks for
                // capture; its texts and instructions go into the image screen along with fixed
                // flags.
                workflowViewModel.cameraStateObject!!.apply {
                    val action = KycNavDirections.imageCaptureDirections(
                        title = this.title,
                        description = this.description,
                        flip_camera = 0,
                        timer = 1,
                        enable_back = false,
                        enable_zoom = true,
                        enable_gallery = false,
                        enable_sound = false,
                        enable_flip = true,
                        face_detect_message_1 = this.preFaceDetectMessageOne,
                        face_detect_message_2 = this.preFaceDetectMessageTwo,
                        user_instructions = userInstructionList.toTypedArray()
                    )
                    findNavController().navigate(action)
                }
            } else {
                workflowViewModel.cameraStateObject!!.apply {
                    // Reached with isImageOnly false, so checkCameraPermissions also asked for
                    // RECORD_AUDIO.
                    val action = KycNavDirections.videoCaptureDirections(
                        flip_camera = 0,
                        document_side = "Face_Detection",
                        method = this.method,
                        otp = this.otp,
                        otp_text_message = this.otpTextMessage,
                        otp_audio_message = this.otpAudioMessage,
                        video_length = this.video_length,
                        face_detect_message_1 = this.preFaceDetectMessageOne,
                        face_detect_message_2 = this.preFaceDetectMessageTwo,
                        user_instructions = userInstructionList.toTypedArray(),
                        description = this.description,
                        type_instruction = type_instruction,
                        type_instruction_description = type_instruction_description
                    )
                    findNavController().navigate(action)
                }
            }
        } else {
            // Without capture, image-only requests let the user choose between the file picker and
            // the camera.
            if (isImageOnly) {
                dialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.upload_source_title)
                    .setNegativeButton(R.string.upload_file) { nDialog, _ ->
                        fileChooserLauncher.launch(fileChooserParams?.createIntent())
                    }
                    .setPositiveButton(R.string.upload_camera) { cDialog, _ ->
                        if (checkCameraPermissions(isImageOnly)) {
                            // The camera option here uses blank texts, no instructions and
                            // flip_camera 1 instead of the workflow's camera state.
                            val action = KycNavDirections.imageCaptureDirections(
                                title = "",
                                description = "",
                                flip_camera = 1,
                                timer = 1,
                                enable_back = false,
                                enable_zoom = false,
                                enable_gallery = false,
                                enable_sound = false,
                                enable_flip = true,
                                face_detect_message_1 = "",
                                face_detect_message_2 = "",
                                user_instructions = null
                            )
                            findNavController().navigate(action)
                        }
                    }.show()
                // Back press or a tap outside completes the page's request with an empty array.
                // The listener is attached after show, on the dialog that show returned.
                dialog?.setOnCancelListener {
                    filePathCallback?.onReceiveValue(arrayOf())
                }
            } else {
                // For non-image requests, the "offline_kyc" screen state sends the user to the
                // offline eKYC screen, whose answer arrives through the listener registered in
                // onCreate.
                val stateObject = workflowViewModel.stateObject
                if (stateObject?.screen.equals("offline_kyc")) {
                    findNavController().navigate(R.id.offline_ekyc)
                } else {
                    fileChooserLauncher.launch(fileChooserParams?.createIntent())
                }
            }

        }
    }

    /**
     * Saves origin and callback so the permission launcher, settings launcher and
     * requestLocationEnable can answer the page later.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        viewModel.geoLocationOrigin = origin
        viewModel.geoLocationPermissionCallback = callback
        var message = ""
        val shouldProvideRationaleCoarse =
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        val shouldProvideRationaleFine =
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)

        // A rationale flag means the user has already refused once, so the page is denied and the
        // workflow ends instead of asking again.
        if (shouldProvideRationaleCoarse) {
            callback?.invoke(origin, false, false)
            message = "Please allow coarse location permission"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            finishWithError(
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            )

        } else if (shouldProvideRationaleFine && ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback?.invoke(origin, false, false)
            message = "Please allow fine location permission"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            finishWithError(
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            )
        } else {
            // Both permissions are requested only when neither is held. Holding either one goes
            // straight to the device-settings check.
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            } else {
                requestLocationEnable()
            }
        }
    }

    /**
     * A null uri becomes the text "null" here, so it falls through to the base class. URLs
     * containing "offline-ekyc" in any letter case open no new window.
     */
    override fun onCreateWindow(uri: Uri?, dialog: Message?) {
        if (uri.toString().contains("offline-ekyc", true)) return
        super.onCreateWindow(uri, dialog)
    }

    /**
     * Checks device location settings for a low-power request with a 60000 ms interval. Success
     * grants the page's request. A resolvable failure shows the system dialog, whose answer lands
     * in locationSettingsLauncher.
     */
    private fun requestLocationEnable() {
        val client: SettingsClient = LocationServices.getSettingsClient(requireContext())
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, 60000)
            .setWaitForAccurateLocation(false)
            .build()
        locationSettingsBuilder.addLocationRequest(locationRequest)
        val locationSettingsResponseTask: Task<LocationSettingsResponse> =
            client.checkLocationSettings(locationSettingsBuilder.build())

        locationSettingsResponseTask.addOnSuccessListener {
            viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, true, false)
        }
        locationSettingsResponseTask.addOnFailureListener { ex ->
            if (ex is ResolvableApiException) {
                try {
                    val launchIntentSender = ex.status.resolution?.intentSender?.let {
                        IntentSenderRequest.Builder(it).build()
                    }
                    locationSettingsLauncher.launch(launchIntentSender)
                } catch (sendEx: IntentSender.SendIntentException) {
                    viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, false, false)
                    finishWithError(
                        TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED.errorCode,
                        TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED.message
                    )
                }
            }
        }
    }

    /**
     * Returns true only when every needed permission is already held. A permission with a
     * rationale flag counts as refused and ends the workflow. Missing ones without a flag are
     * requested, and the method returns false. Example: image-only with CAMERA neither held nor
     * flagged gives [CAMERA], a launch, and false.
     */
    private fun checkCameraPermissions(isImageOnly: Boolean): Boolean {
        val cameraPermissionList = mutableListOf(
            Manifest.permission.CAMERA,
        )

        if (!isImageOnly) {
            cameraPermissionList.add(Manifest.permission.RECORD_AUDIO)
        }

        val deniedPermissions = mutableListOf<String>()
        val grantedPermissions = mutableListOf<String>()

        for (permission in cameraPermissionList) {
            if (shouldShowRequestPermissionRationale(permission)) {
                deniedPermissions.add(permission)
            }
            if (ContextCompat.checkSelfPermission(
                    requireContext(), permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                grantedPermissions.add(permission)
            }
        }

        // What remains in the list is the permissions still to request.
        cameraPermissionList.removeAll(grantedPermissions)

        if (deniedPermissions.size > 0) {
            val message = "Please allow camera/microphone permission"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            finishWithError(
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                deniedPermissions.toTypedArray()
            )
        } else if (cameraPermissionList.size > 0) {
            permissionLauncher.launch(cameraPermissionList.toTypedArray())
        } else {
            return true
        }
        return false
    }

    /**
     * Turns off the back-press callback so back is no longer intercepted once a result is out,
     * then sends the document id, workflow state and error details under "torvenor_result".
     */
    private fun sendResultToHost(
        status: Int,
        message: String,
        errorCode: Int,
        failingUrl: String?,
        deniedPermissions: Array<String>?
    ) {
        onBackPressedCallback?.isEnabled = false
        val data = bundleOf(
            "document_id" to torvenorViewModel.documentId,
            "message" to message,
            "last_state" to workflowViewModel.stateObject,
            "screen_name" to workflowViewModel.stateObject?.screen,
            "step" to workflowViewModel.stateObject?.step,
            "response_code" to status,
            "permissions" to deniedPermissions,
            "error_code" to errorCode,
            "failing_url" to failingUrl,
        )
        requireActivity().supportFragmentManager.setFragmentResult("torvenor_result", data)
    }

    /**
     * Uses errorCode as both response_code and error_code, and reads failing_url from the current
     * workflow URL.
     */
    private fun finishWithError(
        errorCode: Int,
        message: String,
        deniedPermissions: Array<String>? = null
    ) {
        sendResultToHost(
            status = errorCode,
            message = message,
            errorCode = errorCode,
            failingUrl = viewModel.getUrl(torvenorViewModel, requireContext()),
            deniedPermissions = deniedPermissions
        )
    }

    /**
     * Dismisses the upload-source dialog before the fragment stops.
     */
    override fun onStop() {
        dialog?.dismiss()
        super.onStop()
    }

    /**
     * Success leaves through the same path with code 1001.
     */
    override fun onSuccess() {
        finishWithError(1001, "Success")
    }

    /**
     * Passes the page's own status, codes and URL through unchanged, with no denied permissions.
     */
    override fun close(status: Int, message: String, errorCode: Int, failingUrl: String?) {
        sendResultToHost(status, message, errorCode, failingUrl, null)
    }

    /**
     * Builds the JSON object that is inlined into the script call, e.g.
     * getUpiResponse({"status":false,"message":"...","statusCode":1101}). Posting to the main
     * looper keeps WebView calls on the UI thread whatever thread called this.
     */
    private fun postUpiResponse(message:String,status:Boolean,statusCode: Int){
        val jsonObject = JSONObject()
        jsonObject.put("status", status)
        jsonObject.put("message", message)
        jsonObject.put("statusCode", statusCode)

        Handler(Looper.getMainLooper()).post {
            binding?.webView?.loadUrl("javascript:getUpiResponse($jsonObject)")
            // 1101: UPI app not installed
            if(statusCode == 1101){
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hands the URL to any app that can view it. URLs containing "offline-ekyc" are not opened,
     * and any failure, such as no matching activity, is ignored.
     */
    override fun openExternalUrl(url: String) {
        try {
            if (url.contains("offline-ekyc", true)) return
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            startActivity(intent)
        } catch (e: Exception) {

        }
    }

    /**
     * Targets one package with the page's UPI link. resolveActivity checks that the app can handle
     * it before launching; otherwise the page gets code 1101 and a toast.
     */
    override fun openUpiApp(packageName: String, intentUrl: String) {
        val upiIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(intentUrl)
            setPackage(packageName)
        }

        if (upiIntent.resolveActivity(requireContext().packageManager) != null) {
            upiAppLauncher.launch(upiIntent)
        } else {
            val message = "UPI app not install in phone"
            postUpiResponse(message,false,1101)
        }
    }

    /**
     * Uses the flags-object overload on API 33+ and the int overload before that. Returns null
     * once the fragment is detached.
     */
    private fun queryResolveActivities(upiIntent: Intent) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context?.packageManager?.queryIntentActivities(
            upiIntent,
            PackageManager.ResolveInfoFlags.of(0)
        )
    } else {
        context?.packageManager?.queryIntentActivities(upiIntent, 0)
    }

    /**
     * If the application info is missing, appName becomes the text "null", because toString is
     * called on a nullable value. longVersionCode exists only from API 28.
     */
    private fun buildUpiAppInfo(packageName: String) = UpiAppInfo().apply {
        this.packageName = packageName

        val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.packageManager?.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0)
            )
        } else {
            context?.packageManager?.getApplicationInfo(packageName, 0)
        }
        this.appName = appInfo?.let { context?.packageManager?.getApplicationLabel(it) }.toString()

        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.packageManager?.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            context?.packageManager?.getPackageInfo(packageName, 0)
        }

        this.versionName = packageInfo?.versionName.toString()
        this.versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode
        } else {
            packageInfo?.versionCode?.toLong()
        }
    }

    /**
     * Lists apps that resolve the link. From API 30 FLAG_ACTIVITY_REQUIRE_NON_BROWSER keeps
     * browsers out of the results.
     */
    override fun getUpiApps(intentUrl: String): String? {
        return try {
            val packages = mutableSetOf<UpiAppInfo>()
            val upiIntent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                upiIntent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }

            queryResolveActivities(upiIntent)
                ?.map { it.activityInfo.packageName }
                ?.forEach {
                    packages += buildUpiAppInfo(it)
                }

            // For pay and mandate links, the query is also repeated with the intent pinned to each
            // package from UpiAppUtils, and the package stays set on the intent between
            // iterations.
            if (intentUrl.startsWith("upi://pay") || intentUrl.startsWith("upi://mandate")) {
                for (pkg in UpiAppUtils.packageList(UpiAppInfo.UPI_PACKAGES)) {
                    upiIntent.apply { setPackage(pkg) }
                    queryResolveActivities(upiIntent)
                        ?.map { it.activityInfo.packageName }
                        ?.forEach {
                            packages += buildUpiAppInfo(it)
                        }
                }
            }

            val json = UpiAppUtils.toJson(packages)
            json.toString()
        }catch (e: Exception){
            null
        }
    }

    /**
     * Only a result other than RESULT_OK ends the workflow, with code 1002 and "Failure".
     */
    override fun onPaymentResult(resultCode: Int, lastState: String) {
        if (resultCode != Activity.RESULT_OK) {
            finishWithError(1002, "Failure")
        }
    }
}
