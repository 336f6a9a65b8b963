// Stand-in: the capture SDK's service provider (another vendor's SDK, not served). Its error monitor
// stands for the vendor's error-reporting service, which is not rebuilt: it logs what it is sent.
package co.hyperverge.hypersnapsdk.core;

import android.util.Log;

public class ServiceProvider {
    private static final ServiceProvider instance = new ServiceProvider();
    private final ErrorMonitor errorMonitor = new ErrorMonitor();

    public static ServiceProvider getInstance() {
        return instance;
    }

    public ErrorMonitor getErrorMonitor() {
        return errorMonitor;
    }

    public static class ErrorMonitor {
        public void sendErrorMessage(Exception exception) {
            Log.e("ErrorMonitor", "reported", exception);
        }
    }
}
