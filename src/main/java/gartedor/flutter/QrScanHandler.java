/*
 * Starts a QR scan with the collected settings. It replies in the shared two-slot shape, with the
 * scan's text under data in place of the image fields.
 */
package gartedor.flutter;

import android.app.Activity;

import callbacks.QrScanCallback;
import co.hyperverge.hypersnapsdk.objects.HVError;
import qr.QrScanResult;
import sdk.CaptureSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the SDK's QR scan with the settings from the last qrScanCaptureStart call.
 */
public class QrScanHandler extends CaptureHandler {

    public void startCapture(Activity activity, QrScanCallback callback) {
        CaptureSdk.startQrScan(activity, config, callback);
    }

    /**
     * An overload, not an override: it takes a QrScanResult, so the inherited buildResult for
     * HVResponse still exists beside it.
     */
    public List<Object> buildResult(HVError errorObj, QrScanResult resultObj) {
        Map<String, Object> result = null;
        if (resultObj != null) {
            result = new HashMap<>();
            result.put("data", resultObj.getData());
        }
        return reply(errorObj, result);
    }
}
