package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import meltetor.ework.common.ServerConfig;

/**
 * STAND-IN for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves the /api/*.php paths the app calls. Each part registers its routes here; start() points
 * the app's one server setting (ServerConfig) at it. Used by the tests and the start example.
 */
public class BackendServer {

    /** One endpoint: reads the exchange and answers it. */
    public interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final UsersApi users;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        // Each part registers its routes (one line a part):
        users = new UsersApi(this);
        new LicenseStandIn(this);
        new InboxApi(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Starts the server and points the app at it; returns its base URL. */
    public String start() {
        server.start();
        String base = baseUrl();
        System.setProperty(ServerConfig.PROPERTY, base);
        return base;
    }

    public void stop() {
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                sendJson(exchange, 404, new JSONObject().put("success", false).put("message", "Not found"));
            } else {
                route.handle(exchange);
            }
        } catch (Exception e) {
            try {
                sendJson(exchange, 500, new JSONObject().put("success", false).put("message", "Server error: " + e));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static JSONObject readJson(HttpExchange exchange) throws Exception {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    public static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
