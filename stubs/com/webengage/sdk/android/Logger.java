// Stand-in for a push SDK's logger: debug lines go to Android's log.
package com.webengage.sdk.android;

import android.util.Log;

public final class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
