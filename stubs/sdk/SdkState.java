// Stand-in: the capture SDK's shared state (another vendor's SDK, not served): the settings that
// CaptureSdk's initialize and setters store, the UI config, and the running user session.
package sdk;

import co.hyperverge.hypersnapsdk.model.UIConfig;
import co.hyperverge.hypersnapsdk.objects.HyperSnapParams;

public class SdkState {
    private static final SdkState instance = new SdkState();
    private final Config config = new Config();

    public static SdkState getInstance() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        String appId;
        String appKey;
        String accessToken;
        HyperSnapParams.Region region;
        boolean sslPinning;
        boolean useSignature;
        boolean rawResponse;
        int connectTimeout;
        int readTimeout;
        int writeTimeout;
        UIConfig uiConfig;
        String userId;
        String transactionId;

        public UIConfig getUiConfig() {
            return uiConfig;
        }
    }
}
