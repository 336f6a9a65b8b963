// Stand-in: the capture SDK vendor's OCR and face-match API, on 127.0.0.1. It reads the multipart
// request and answers from what it received: the form fields, each file part's name and size, and
// the request's own headers (app id, key or token, transaction id, the caller's). A request with no
// file is refused with 400.
package sdk.server;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Set<String> TRANSPORT = Set.of("Accept", "Connection", "Content-length", "Content-type", "Host", "User-agent");

    private ApiServer() {
    }

    /** Starts on a free port of 127.0.0.1; every path answers alike. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ApiServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Object> fields = new TreeMap<>();
        Map<String, Object> files = new TreeMap<>();
        int at = type.indexOf("boundary=");
        for (String part : at < 0 ? new String[0] : request.split("--" + Pattern.quote(type.substring(at + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher file = FILE.matcher(part.substring(0, split));
            if (file.find()) {
                Map<String, Object> received = new LinkedHashMap<>();
                received.put("fileName", file.group(1));
                received.put("size", value.length());
                files.put(name.group(1), received);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((key, values) -> {
            if (!TRANSPORT.contains(key)) headers.put(key, values.get(0));
        });
        // Only a request with no file part is refused here: app id, key and token headers are
        // never checked, only echoed back under "headers", whereas the vendor's service rejects
        // calls whose credentials it does not accept.
        int status = files.isEmpty() ? 400 : 200;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status == 200 ? "success" : "failure");
        answer.put("statusCode", status);
        answer.put("path", exchange.getRequestURI().getPath());
        answer.put("fields", fields);
        answer.put("files", files);
        answer.put("headers", headers);
        byte[] out = new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }
}
