/*
 * Starts document capture with the settings collected through applyConfig; the outcome goes to the
 * callback.
 */
package gartedor.flutter;

import android.app.Activity;

import callbacks.DocCaptureCallback;
import sdk.CaptureSdk;

/**
 * Runs the SDK's document capture with the settings from the last startDocCapture call.
 */
public class DocCaptureHandler extends CaptureHandler {

    public void startCapture(Activity activity, DocCaptureCallback callback) {
        CaptureSdk.startDocCapture(activity, config, callback);
    }
}
