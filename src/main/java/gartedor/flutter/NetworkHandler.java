/*
 * Passes OCR and face-match requests to the SDK's network helper unchanged, with the endpoint,
 * file URIs, parameters and headers. It builds the plug-in's reply from the answer. Unlike the
 * capture handlers it keeps no settings. It reuses CaptureHandler's static reply, so network
 * replies have the same two-slot shape: error first, result second.
 */
package gartedor.flutter;

import android.app.Activity;

import callbacks.NetworkCallback;
import co.hyperverge.hypersnapsdk.objects.HVError;
import co.hyperverge.hypersnapsdk.objects.HVResponse;
import sdk.CaptureSdk;

import java.util.List;
import java.util.Map;

/**
 * Sends the OCR and face-match calls through the SDK's network helper; the answer comes back to
 * the callback as the API's result or error.
 */
public class NetworkHandler {
    public void makeOcrCall(Activity activity, String endpoint, String documentUri, Map<String, String> parameters,
                            Map<String, String> headers, NetworkCallback callback) {
        CaptureSdk.makeOcrCall(activity, endpoint, documentUri, parameters, headers, callback);
    }

    public void makeFaceMatchCall(Activity activity, String endpoint, String documentUri, String faceUri, String faceMatchMode,
                                  Map<String, String> parameters, Map<String, String> headers, NetworkCallback callback) {
        CaptureSdk.makeFaceMatchCall(activity, endpoint, documentUri, faceUri, faceMatchMode, parameters, headers, callback);
    }

    /**
     * A successful answer puts imageUri and apiResult in the result map and null in the error
     * slot.
     */
    public List<Object> buildResult(HVError errorObj, HVResponse resultObj) {
        return CaptureHandler.reply(errorObj, resultObj);
    }
}
