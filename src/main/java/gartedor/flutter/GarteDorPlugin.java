/*
 * Bridges a Flutter method channel to the capture SDK on Android. onAttachedToEngine registers
 * this object as the channel's handler, and onMethodCall switches on the method name, reads named
 * arguments and forwards them to one of five helper objects: the SDK helper for configuration,
 * initialization, sessions and key sorting, and separate handlers for network calls and for
 * document, face and QR capture. Configuration and session calls reply at once. Network and
 * capture calls reply later, from a callback that packs the handler's two-element result into a
 * map keyed errorObj and resultObj. The activity lifecycle callbacks keep the activity field
 * current, and that field is what capture and network calls receive.
 */
package gartedor.flutter;

import android.app.Activity;
import android.content.Context;

import callbacks.DocCaptureCallback;
import callbacks.FaceCaptureCallback;
import callbacks.NetworkCallback;
import callbacks.QrScanCallback;
import co.hyperverge.hypersnapsdk.objects.HVError;
import co.hyperverge.hypersnapsdk.objects.HVResponse;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import qr.QrScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * GarteDorPlugin
 */
public class GarteDorPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Created when the engine attaches; onDetachedFromEngine clears its handler but keeps the
     * reference.
     */
    private MethodChannel channel;
    private final GarteDorSdkHelper sdkHelper = new GarteDorSdkHelper();
    /**
     * One instance of each handler serves every call for the plugin's lifetime, so any
     * configuration a handler holds persists between calls, which is why each capture case resets
     * it before applying new values.
     */
    private final DocCaptureHandler docHandler = new DocCaptureHandler();
    private final FaceCaptureHandler faceHandler = new FaceCaptureHandler();
    private final NetworkHandler networkHandler = new NetworkHandler();
    private final QrScanHandler qrHandler = new QrScanHandler();

    /**
     * Application context from the engine binding. Captures and network calls get the activity
     * instead, which is only set while an activity is attached.
     */
    protected Context context;
    /**
     * Null before the first attach and between a detach and the next reattach, such as during a
     * configuration change; calls arriving then pass null to the handlers.
     */
    protected Activity activity;


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared so an activity being torn down is not handed to a later capture or network call.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // A reattach after a configuration change delivers a new activity instance, so the field
        // is replaced rather than kept.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Kept for configure and the initialize calls, which use the application context and so
        // work without an attached activity.
        this.context = flutterPluginBinding.getApplicationContext();
        // The channel name is the contract with the Dart side, and both sides must use the same
        // string.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "garteDorSDK_flutter");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {

        // Each case must answer the Result exactly once, either directly or from the callback it
        // registers.
        switch (call.method) {
            /*==================================================================================================*/
            /*============================================= SDK CALLS ==========================================*/
            /*==================================================================================================*/

            /**
             * To set SDK configurations.
             */
            case "garteDorSDKConfig":
                // call.argument returns null when the Dart side omits a key, and configure treats
                // a null Boolean or a null readTimeout as leaving that setting unchanged.
                final Boolean shouldEnableSSLPinning = (call.argument("shouldEnableSSLPinning"));
                final Boolean shouldUseSignature = call.argument("shouldUseSignature");
                final Boolean shouldReturnRawResponse = call.argument("shouldReturnRawResponse");
                final Integer connectTimeout = call.argument("connectTimeout");
                final Integer readTimeout = call.argument("readTimeout");
                final Integer writeTimeout = call.argument("writeTimeout");
                // The UI configuration arrives as a JSON string, not a map; configure parses it.
                final String uiConfigMap = call.argument("uiConfigMap");

                sdkHelper.configure(context, shouldEnableSSLPinning, shouldUseSignature, shouldReturnRawResponse, connectTimeout, readTimeout, writeTimeout, uiConfigMap);
                // Replies success even when the UI config string fails to parse, because configure
                // only logs that error.
                result.success("sdk config set");
                break;

            /*==================================================================================================*/
            /*============================================= INITIALIZATION METHODS =============================*/
            /*==================================================================================================*/
            case "initialize":
                final String appId = (call.argument("appId"));
                final String appKey = (call.argument("appKey"));
                final String region = (call.argument("region"));

                sdkHelper.initialize(context, appId, appKey, region);
                result.success("Initialized");
                break;

            case "initializeWithToken":
                // Same as initialize, but with an access token in place of the app key; the names
                // end in 2 because all cases of a switch share one scope, so locals cannot be
                // redeclared.
                final String appId2 = call.argument("appId");
                final String accessToken = call.argument("accessToken");
                final String region2 = call.argument("region");

                sdkHelper.initializeWithToken(context, appId2, accessToken, region2);
                result.success("Initialized");
                break;

            /*==================================================================================================*/
            /*============================================= START AND END SESSION ==============================*/
            /*==================================================================================================*/
            case "startUserSession":
                final String userId = call.argument("userId");
                // Replies with a Boolean: false when userId is missing, otherwise the SDK's
                // success flag for the started session.
                result.success(sdkHelper.startSession(userId));
                break;

            case "endUserSession":
                sdkHelper.endSession();
                result.success("user session ended");
                break;

            /*==================================================================================================*/
            /*============================================= HELPER METHODS =====================================*/
            /*==================================================================================================*/
            case "sortJSONKeysAlphabetically":
                // The Dart map arrives as a Java Map and is copied into a TreeMap before sorting,
                // so a null map fails there with a NullPointerException.
                final Map<String, Object> map = call.argument("map");
                String val = sdkHelper.sortJsonKeys(map);
                result.success(val);
                break;

            /*==================================================================================================*/
            /*============================================= NETWORK CALLS ======================================*/
            /*==================================================================================================*/
            case "networkHelperMakeOCRCall":
                // The reply is deferred: result.success runs only when the network handler invokes
                // this callback, which may be after onMethodCall has returned.
                NetworkCallback ocrResult = new NetworkCallback() {
                    @Override
                    public void onResult(HVError errorObj, HVResponse resultObj) {
                        // The list is read as error at index 0 and response at index 1, so it
                        // needs at least two entries or get(1) throws IndexOutOfBoundsException.
                        ArrayList ocrResponse = (ArrayList) networkHandler.buildResult(errorObj, resultObj);

                        Map<String, Object> resultsMap = new HashMap<>();
                        resultsMap.put("errorObj", ocrResponse.get(0));
                        resultsMap.put("resultObj", ocrResponse.get(1));

                        result.success(resultsMap);
                    }
                };

                final String endpoint = call.argument("endpoint");
                final String documentUri = call.argument("documentUri");
                // The string-to-string type is not checked when the argument is read, because of
                // generic erasure; a non-string value from Dart only fails once the handler uses
                // it as a String.
                final Map<String, String> parameters = call.argument("parameters");
                final Map<String, String> headers = call.argument("headers");

                // Uses the attached activity, not the application context.
                networkHandler.makeOcrCall(activity, endpoint, documentUri, parameters, headers, ocrResult);
                break;

            case "networkHelperMakeFaceMatchCall":
                // Uses the same packing as the OCR callback: error at index 0 and response at
                // index 1.
                NetworkCallback networkResult = new NetworkCallback() {
                    @Override
                    public void onResult(HVError errorObj, HVResponse resultObj) {
                        ArrayList ocrResponse1 = (ArrayList) networkHandler.buildResult(errorObj, resultObj);
                        Map<String, Object> resultsMap = new HashMap<>();
                        resultsMap.put("errorObj", ocrResponse1.get(0));
                        resultsMap.put("resultObj", ocrResponse1.get(1));

                        result.success(resultsMap);
                    }
                };

                final String endpoint1 = call.argument("endpoint");
                final String documentUri1 = call.argument("documentUri");
                final String faceUri = call.argument("faceUri");
                // faceMatchMode is passed on as the raw string, and its meaning is left to
                // makeFaceMatchCall.
                final String faceMatchMode = call.argument("faceMatchMode");
                final Map<String, String> parameters1 = call.argument("parameters");
                final Map<String, String> headers1 = call.argument("headers");

                networkHandler.makeFaceMatchCall(activity, endpoint1, documentUri1, faceUri, faceMatchMode, parameters1, headers1, networkResult);
                break;

            /*==================================================================================================*/
            /*============================================= DOCUMENT ===========================================*/
            /*==================================================================================================*/
            case "startDocCapture":
                // A missing hvDocConfig still resets the handler, so the capture runs with
                // defaults rather than with the previous call's settings.
                final Map<String, Object> hvDocConfig = call.argument("hvDocConfig");
                // reset the previous configuration before applying the new one
                docHandler.resetConfig();

                if (hvDocConfig != null) {
                    docHandler.applyConfig(hvDocConfig);
                }

                // Inside onResult, the callback's second parameter has the same name as this local
                // and shadows it.
                DocCaptureCallback resultObj = new DocCaptureCallback() {
                    @Override
                    public void onResult(HVError errorObj, HVResponse resultObj) {
                        ArrayList docResponse = (ArrayList) docHandler.buildResult(errorObj, resultObj);

                        Map<String, Object> resultsMap = new HashMap<>();
                        resultsMap.put("errorObj", docResponse.get(0));
                        resultsMap.put("resultObj", docResponse.get(1));

                        result.success(resultsMap);
                    }
                };

                // The Flutter reply waits until the handler calls resultObj.
                docHandler.startCapture(activity, resultObj);
                break;

            /*==================================================================================================*/
            /*============================================= FACE ===============================================*/
            /*==================================================================================================*/
            case "startFaceCapture":
                // As with documents, a null hvFaceConfig leaves the face handler at its reset
                // defaults.
                final Map<String, Object> hvFaceConfig = call.argument("hvFaceConfig");
                // reset the previous configuration before applying the new one
                faceHandler.resetConfig();

                if (hvFaceConfig != null) {
                    faceHandler.applyConfig(hvFaceConfig);
                }

                FaceCaptureCallback faceResultObj = new FaceCaptureCallback() {
                    @Override
                    public void onResult(HVError errorObj, HVResponse resultObj) {
                        ArrayList response = (ArrayList) docHandler.buildResult(errorObj, resultObj);

                        Map<String, Object> resultsMap = new HashMap<>();
                        resultsMap.put("errorObj", response.get(0));
                        resultsMap.put("resultObj", response.get(1));

                        result.success(resultsMap);
                    }
                };

                // Passes the activity field as it is, which is null when no activity is attached.
                faceHandler.startCapture(activity, faceResultObj);
                break;

            /*==================================================================================================*/
            /*============================================= QR SCAN ============================================*/
            /*==================================================================================================*/
            case "qrScanCaptureStart":
                final Map<String, Object> hvQRConfig = call.argument("hvQRConfig");
                // reset the previous configuration before applying the new one
                qrHandler.resetConfig();

                if (hvQRConfig != null) {
                    qrHandler.applyConfig(hvQRConfig);
                }

                // The QR callback receives a QrScanResult in place of the HVResponse result the other
                // callbacks get.
                QrScanCallback qrResultObj = new QrScanCallback() {
                    @Override
                    public void onResult(HVError errorObj, QrScanResult resultObj) {
                        // qrHandler.buildResult takes the QrScanResult directly and must return
                        // the same two-element layout the other handlers return.
                        ArrayList response = (ArrayList) qrHandler.buildResult(errorObj, resultObj);

                        Map<String, Object> resultsMap = new HashMap<>();
                        resultsMap.put("errorObj", response.get(0));
                        resultsMap.put("resultObj", response.get(1));

                        result.success(resultsMap);
                    }
                };

                qrHandler.startCapture(activity, qrResultObj);
                break;

            default:
                // Tells the Dart side the method is unsupported, which surfaces there as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }
}
