// Stand-in: the capture SDK's entry class (another vendor's SDK, not served), with the calls the
// plug-in makes. Sessions, settings and the UI config are kept for real; capture reads what the
// DeviceCamera stand-in is shown; the OCR and face-match calls post the files and parameters to
// the endpoint given and pass on its answer.
package sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import callbacks.DocCaptureCallback;
import callbacks.FaceCaptureCallback;
import callbacks.NetworkCallback;
import callbacks.QrScanCallback;
import co.hyperverge.hypersnapsdk.model.UIConfig;
import co.hyperverge.hypersnapsdk.objects.HVError;
import co.hyperverge.hypersnapsdk.objects.HVResponse;
import co.hyperverge.hypersnapsdk.objects.HyperSnapParams;
import qr.QrScanResult;

public final class CaptureSdk {
    public static final int CAPTURE_ERROR = 2;
    public static final int NETWORK_ERROR = 12;
    private static final CaptureSdk instance = new CaptureSdk();

    private static SdkState.Config config() {
        return SdkState.getInstance().getConfig();
    }

    public static CaptureSdk getInstance() {
        return instance;
    }

    public void setUiConfig(Context context, UIConfig uiConfig) {
        config().uiConfig = uiConfig;
    }

    public static void initialize(Context context, String appId, String appKey, HyperSnapParams.Region region) {
        config().appId = appId;
        config().appKey = appKey;
        config().accessToken = null;
        config().region = region;
    }

    public static void initializeWithToken(Context context, String appId, String accessToken, HyperSnapParams.Region region) {
        config().appId = appId;
        config().appKey = null;
        config().accessToken = accessToken;
        config().region = region;
    }

    public static void setShouldEnableSslPinning(boolean enabled) {
        config().sslPinning = enabled;
    }

    public static void setShouldUseSignature(boolean enabled) {
        config().useSignature = enabled;
    }

    public static void setShouldReturnRawResponse(boolean enabled) {
        config().rawResponse = enabled;
    }

    /** A null timeout keeps the one set before. */
    public static void setTimeouts(Integer connectTimeout, Integer readTimeout, Integer writeTimeout) {
        if (connectTimeout != null) config().connectTimeout = connectTimeout;
        if (readTimeout != null) config().readTimeout = readTimeout;
        if (writeTimeout != null) config().writeTimeout = writeTimeout;
    }

    /** A session needs an initialized SDK; it gets a new transaction id, sent with each API call. */
    public static SessionResult startUserSession(String userId) {
        if (config().appId == null) return new SessionResult(false);
        config().userId = userId;
        config().transactionId = UUID.randomUUID().toString();
        return new SessionResult(true);
    }

    public static SessionResult startUserSession() {
        return startUserSession(null);
    }

    public static void endUserSession() {
        config().userId = null;
        config().transactionId = null;
    }

    /** JSON of the map with the keys of it and of every map inside it in alphabetical order. */
    public static String sortJsonKeysAlphabetically(TreeMap<String, Object> map) {
        return new Gson().toJson(sorted(map));
    }

    private static Object sorted(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), sorted(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(sorted(v)));
            return list;
        }
        return value;
    }

    public static void startDocCapture(Activity activity, Map<String, Object> settings, DocCaptureCallback callback) {
        Object side = settings.get("documentSide");
        HVResponse result = capture(activity, "document_" + (side == null ? "front" : side));
        callback.onResult(result == null ? new HVError(CAPTURE_ERROR, "the camera saw no image") : null, result);
    }

    public static void startFaceCapture(Activity activity, Map<String, Object> settings, FaceCaptureCallback callback) {
        HVResponse result = capture(activity, "face");
        callback.onResult(result == null ? new HVError(CAPTURE_ERROR, "the camera saw no face") : null, result);
    }

    public static void startQrScan(Activity activity, Map<String, Object> settings, QrScanCallback callback) {
        String text = DeviceCamera.qrText;
        callback.onResult(text == null ? new HVError(CAPTURE_ERROR, "the camera saw no QR code") : null,
                text == null ? null : new QrScanResult(text));
    }

    /** Saves what the camera sees in the app's files; null when it sees nothing. */
    private static HVResponse capture(Activity activity, String name) {
        if (DeviceCamera.image == null) return null;
        File file = new File(activity.getFilesDir(), name + ".jpg");
        try {
            Files.copy(DeviceCamera.image.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return null;
        }
        return new HVResponse(Uri.fromFile(file).toString(), null);
    }

    public static void makeOcrCall(Context context, String endpoint, String documentUri, Map<String, String> parameters,
                                   Map<String, String> headers, NetworkCallback callback) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("image", documentUri);
        post(endpoint, files, parameters == null ? new LinkedHashMap<>() : parameters, headers, callback);
    }

    public static void makeFaceMatchCall(Context context, String endpoint, String documentUri, String faceUri, String faceMatchMode,
                                         Map<String, String> parameters, Map<String, String> headers, NetworkCallback callback) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("selfie", faceUri);
        files.put("id", documentUri);
        Map<String, String> fields = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        if (faceMatchMode != null) fields.put("mode", faceMatchMode);
        post(endpoint, files, fields, headers, callback);
    }

    /** A multipart POST on a worker thread; the callback runs on the main thread. */
    private static void post(String endpoint, Map<String, String> files, Map<String, String> fields,
                             Map<String, String> headers, NetworkCallback callback) {
        SdkState.Config config = config();
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            HVError error = null;
            HVResponse result = null;
            try {
                String boundary = "capture" + UUID.randomUUID();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                            + field.getValue() + "\r\n");
                }
                for (Map.Entry<String, String> part : files.entrySet()) {
                    File file = new File(Uri.parse(part.getValue()).getPath());
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    body.write(Files.readAllBytes(file.toPath()));
                    write(body, "\r\n");
                }
                write(body, "--" + boundary + "--\r\n");

                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(config.connectTimeout);
                connection.setReadTimeout(config.readTimeout);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                Map<String, String> sent = new LinkedHashMap<>();
                sent.put("appId", config.appId);
                sent.put("appKey", config.appKey);
                sent.put("accessToken", config.accessToken);
                sent.put("transactionId", config.transactionId);
                if (headers != null) sent.putAll(headers);
                sent.forEach((name, value) -> {
                    if (value != null) connection.setRequestProperty(name, value);
                });
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status / 100 == 2) {
                    result = new HVResponse(null, answer);
                } else {
                    error = new HVError(status, answer);
                }
            } catch (IOException | RuntimeException e) {
                error = new HVError(NETWORK_ERROR, e.toString());
            }
            HVError errorObj = error;
            HVResponse resultObj = result;
            main.post(() -> callback.onResult(errorObj, resultObj));
        });
        worker.setDaemon(true);
        worker.start();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static final class SessionResult {
        private final boolean success;

        SessionResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
