// Stand-in: the face-authentication server, on 127.0.0.1. It reads each POSTed form and answers
// with an XML document made from what it received: the method, path, content type and each form
// parameter. It keeps what it received for the host to read.
package faceauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AuthServer {
    /** Each request as received: method, path, content type and its raw body. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1; every path answers alike. */
    public AuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String path = exchange.getRequestURI().getPath();
        received.add(exchange.getRequestMethod() + " " + path + " (" + type + ") body=\"" + body + "\"");
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Received method=\""
                + escape(exchange.getRequestMethod()) + "\" path=\"" + escape(path) + "\" contentType=\"" + escape(type) + "\">\n");
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            String[] parts = pair.split("=", 2);
            reply.append("  <Param name=\"").append(escape(URLDecoder.decode(parts[0], StandardCharsets.UTF_8)))
                    .append("\" value=\"").append(escape(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : ""))
                    .append("\"/>\n");
        }
        byte[] out = reply.append("</Received>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
