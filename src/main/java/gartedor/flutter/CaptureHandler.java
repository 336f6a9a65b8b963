/*
 * Base for the capture handlers. Each handler keeps a settings map that applyConfig merges into
 * and resetConfig empties, and turns an SDK outcome into the plug-in's two-item reply. The reply
 * is built in two steps: the response form puts imageUri and apiResult into a map, then the map
 * form adds the error's code and message. Both slots are always present, so a reply with only an
 * error has null at index 1, and a reply with neither has two nulls.
 */
package gartedor.flutter;

import co.hyperverge.hypersnapsdk.objects.HVError;
import co.hyperverge.hypersnapsdk.objects.HVResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the capture handlers share: the settings Dart sends for the next capture, and the reply the
 * plug-in reads as a two-item list, the error at index 0 and the result at index 1, each a map or
 * null.
 */
public abstract class CaptureHandler {
    protected final Map<String, Object> config = new HashMap<>();

    /**
     * Drops the settings of the previous capture, so the SDK's own defaults apply again.
     */
    public void resetConfig() {
        config.clear();
    }

    public void applyConfig(Map<String, Object> settings) {
        // Merges without clearing. With {a:1} held, applying {b:2} gives {a:1, b:2}, and a key
        // that appears again takes its new value. Call resetConfig first to start from empty
        // settings.
        config.putAll(settings);
    }

    public List<Object> buildResult(HVError errorObj, HVResponse resultObj) {
        return reply(errorObj, resultObj);
    }

    static List<Object> reply(HVError errorObj, HVResponse resultObj) {
        Map<String, Object> result = null;
        if (resultObj != null) {
            result = new HashMap<>();
            result.put("imageUri", resultObj.getImageUri());
            result.put("apiResult", resultObj.getApiResult());
        }
        return reply(errorObj, result);
    }

    /**
     * For example, an error with code 11 and no result gives [{errorCode=11, errorMessage=…},
     * null].
     */
    static List<Object> reply(HVError errorObj, Map<String, Object> result) {
        Map<String, Object> error = null;
        if (errorObj != null) {
            error = new HashMap<>();
            error.put("errorCode", errorObj.getErrorCode());
            error.put("errorMessage", errorObj.getErrorMessage());
        }
        List<Object> reply = new ArrayList<>();
        reply.add(error);
        reply.add(result);
        return reply;
    }
}
