/*
 * Thin adapter over CaptureSdk static calls for channel arguments. It treats null options as
 * unset, parses the UI configuration from JSON with Gson, maps region strings through
 * HyperSnapParams.Region.valueOf, and sorts map keys by copying the map into a TreeMap.
 */
package gartedor.flutter;

import android.content.Context;
import android.util.Log;

import co.hyperverge.hypersnapsdk.model.UIConfig;
import co.hyperverge.hypersnapsdk.objects.HyperSnapParams;
import com.google.gson.Gson;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import sdk.CaptureSdk;

/**
 * A helper class to perform simple operations on the GarteDorSDK like initialize, setConfig, etc.
 */

public class GarteDorSdkHelper {

    
    /**
     * Orders keys by their natural ordering, so {b=1, a=2} iterates as a, then b; the input map is
     * not modified, and a null key throws NullPointerException.
     */
    public static <K, V> SortedMap<K, V> toSortedMap(Map<K, V> map) {
        TreeMap<K, V> tmap = new TreeMap<>();
        tmap.putAll(map);

        return tmap;
    }

    
    public void endSession() {
        CaptureSdk.endUserSession();
    }

    
    /**
     * The region string goes unchanged to HyperSnapParams.Region.valueOf, so it has to match what
     * that method accepts.
     */
    public void initialize(Context context, String appId, String appKey, String region) {
        CaptureSdk.initialize(context, appId, appKey, HyperSnapParams.Region.valueOf(region));
    }

    
    public void initializeWithToken(Context context, String appId, String accessToken, String region) {
        CaptureSdk.initializeWithToken(context, appId, accessToken, HyperSnapParams.Region.valueOf(region));
    }

    
    public void configure(Context context, Boolean shouldEnableSSLPinning, Boolean shouldUseSignature, Boolean shouldReturnRawResponse, Integer connectTimeout, Integer readTimeout, Integer writeTimeout, String uiConfigMap) {
        if (shouldEnableSSLPinning != null) {
            CaptureSdk.setShouldEnableSslPinning(shouldEnableSSLPinning);
        }
        if (shouldUseSignature != null) {
            CaptureSdk.setShouldUseSignature(shouldUseSignature);
        }
        if (shouldReturnRawResponse != null) {
            CaptureSdk.setShouldReturnRawResponse(shouldReturnRawResponse);
        }
        // Only readTimeout decides whether timeouts are set; connectTimeout and writeTimeout are
        // passed on as received, even if null.
        if (readTimeout != null) {
            CaptureSdk.setTimeouts(connectTimeout, readTimeout, writeTimeout);
        }
        if (uiConfigMap != null && !uiConfigMap.isEmpty()) {
            try {
                // Any parse or apply failure is caught and logged under the tag FLGarteDorSDK, so
                // a bad UI config string never makes configure throw.
                UIConfig uiConfig = new Gson()
                        .fromJson(uiConfigMap, UIConfig.class);
                CaptureSdk.getInstance().setUiConfig(context, uiConfig);
            } catch (Exception E) {
                Log.e("FLGarteDorSDK", E.getMessage());
            }
        }
    }

    
    public String sortJsonKeys(Map<String, Object> mapObject) {
        // The cast holds because toSortedMap always builds a TreeMap.
        TreeMap<String, Object> tMap = (TreeMap<String, Object>) toSortedMap(mapObject);

        return CaptureSdk.sortJsonKeysAlphabetically(tMap);
    }

    
    public boolean startSession(String userId) {
        if (userId != null) {
            // an empty user id starts a session without a user id
            return (userId.isEmpty() ? CaptureSdk.startUserSession() : CaptureSdk.startUserSession(userId)).isSuccess();
        }

        // A null userId starts no session and reports false.
        return false;
    }
}
