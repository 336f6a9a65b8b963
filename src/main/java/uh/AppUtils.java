/*
 * Holds static set-up for network code; the private constructor keeps it from being instantiated.
 */
package uh;

/** Connection set-up shared by the screens that post to the server. */
public final class AppUtils {
    private AppUtils() {
    }

    /** Each request opens its own connection: pooled keep-alive connections are turned off. */
    public static void prepareConnection() {
        // The property is process-wide and affects connections opened after the call.
        System.setProperty("http.keepAlive", "false");
    }
}
