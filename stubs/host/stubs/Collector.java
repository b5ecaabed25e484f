package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RUM collector behind the SDK's endpoint: a small HTTP server on this machine.
 * A POST to the endpoint is a batch of events: it is printed and kept. A GET of
 * {@code <endpoint>/config} serves the config that the native config fetch asks for:
 * {@code {"app_config": "...", "web_config": "...", "device_ip": "<the caller's address>"}}.
 * The app config is the bundled asset until {@link #setConfig} changes it.
 */
public class Collector implements AutoCloseable {
    private final HttpServer server;
    private final String path;
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> batches = new ArrayList<>();
    private volatile String appConfig;
    private volatile String webConfig;

    public Collector(int port, String path) throws IOException {
        this.path = path;
        Path bundled = Paths.get("src/main/assets/rum_android_config.json");
        appConfig = Files.exists(bundled) ? new String(Files.readAllBytes(bundled), StandardCharsets.UTF_8) : null;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    /** A collector at the endpoint that the app's strings.xml names. */
    public static Collector atConfiguredEndpoint() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher endpoint = Pattern.compile("name=\"aliyun_rum_endpoint\">([^<]+)<").matcher(strings);
        if (!endpoint.find()) {
            throw new IllegalStateException("strings.xml names no aliyun_rum_endpoint");
        }
        URL url = new URL(endpoint.group(1));
        return new Collector(url.getPort(), url.getPath());
    }

    /** A collector on a free port. */
    public static Collector start() throws IOException {
        return new Collector(0, "/rum");
    }

    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void setConfig(String appConfig, String webConfig) {
        this.appConfig = appConfig;
        this.webConfig = webConfig;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        int status = 200;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals(path + "/config")) {
                reply = new JSONObject()
                        .put("app_config", appConfig)
                        .put("web_config", webConfig)
                        .put("device_ip", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject batch = new JSONObject(body);
                System.out.println("[collector] batch: " + batch.toString(2));
                JSONArray received = batch.getJSONArray("events");
                synchronized (this) {
                    batches.add(batch);
                    for (int i = 0; i < received.length(); i++) {
                        events.add(received.getJSONObject(i));
                    }
                    notifyAll();
                }
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public synchronized List<JSONObject> batches() {
        return new ArrayList<>(batches);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The received events named name, waiting up to timeoutMs for at least count of them. */
    public synchronized List<JSONObject> await(String name, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<JSONObject> found = named(name);
        while (found.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            found = named(name);
        }
        return found;
    }

    private List<JSONObject> named(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                found.add(event);
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
