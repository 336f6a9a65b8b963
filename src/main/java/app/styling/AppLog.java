/*
 * Writes a caught exception's stack trace to the error log under one fixed tag and returns the
 * same text.
 */
package app.styling;

import android.util.Log;

/**
 * Logs exceptions that the styling code catches and carries on after.
 */
public final class AppLog {
    private static final String TAG = "AppLog";

    private AppLog() {
    }

    /**
     * Logs the exception with its stack trace and returns that text, for callers that log it under
     * their own tag.
     */
    public static String logException(Exception exception) {
        // The text is built once and serves both the log entry and the return value, so the two
        // always match.
        String trace = Log.getStackTraceString(exception);
        Log.e(TAG, trace);
        return trace;
    }
}
