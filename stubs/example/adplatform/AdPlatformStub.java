/*
 * The server binds to port 0, so the system picks a free port, and baseUrl reads that port back.
 * Placement replies put the request's width, height, sk and gaid into a fixed JSON reply that
 * lists the same three creatives every time.
 */
package example.adplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the ad platform's server (https://api.adplatform.example), which these machines cannot reach:
// a small HTTP server on 127.0.0.1 that answers placement requests from its own short list of creatives
// and keeps the JSON body of each event report it receives. Its creatives' images are solid squares, one colour each, in images/.
public final class AdPlatformStub {
    private static final int[] CREATIVE_IDS = {101, 102, 103};

    private final HttpServer server;
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public AdPlatformStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/placement/get/v2", this::placement);
        server.createContext("/api/v1/placement/report", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "{\"code\":0}");
        });
        server.createContext("/images/", exchange -> send(exchange, "image/gif",
                Files.readAllBytes(Path.of("stubs/example/adplatform" + exchange.getRequestURI().getPath()))));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void placement(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder creatives = new StringBuilder();
        for (int id : CREATIVE_IDS) {
            creatives.append(creatives.length() > 0 ? "," : "")
                    .append(String.format("{\"id\":%d,\"src\":\"%s/images/%d.gif\"}", id, baseUrl(), id));
        }
        send(exchange, String.format("{\"data\":{\"width\":%s,\"height\":%s,\"link\":\"%s/scene?sk=%s&lzdid=%s\",\"creatives\":[%s]}}",
                query.get("width"), query.get("height"), baseUrl(), query.get("sk"), query.get("gaid"), creatives));
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
