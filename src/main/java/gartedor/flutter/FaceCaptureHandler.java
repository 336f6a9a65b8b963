/*
 * Starts face capture with the settings collected through applyConfig; the outcome goes to the
 * callback.
 */
package gartedor.flutter;

import android.app.Activity;

import callbacks.FaceCaptureCallback;
import sdk.CaptureSdk;

/**
 * Runs the SDK's face capture with the settings from the last startFaceCapture call.
 */
public class FaceCaptureHandler extends CaptureHandler {

    public void startCapture(Activity activity, FaceCaptureCallback callback) {
        CaptureSdk.startFaceCapture(activity, config, callback);
    }
}
