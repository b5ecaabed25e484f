package stubs;

import com.tordenix.rum.config.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for ConfigManager's native config library (which cannot be had here), as a Robolectric
 * shadow of its three native methods. init keeps its arguments; getConfig returns
 * {appConfig, webConfig} last cached under init's path, or null; fetchConfig gets the config from
 * the collector at {@code <endpoint>/config} off the caller's thread, caches it and hands it to
 * {@code ConfigManager.configCallback}.
 */
@Implements(ConfigManager.class)
public class ShadowConfigManager {
    public static volatile String endpoint;
    public static volatile String deviceId;
    public static volatile String path;
    public static volatile String[] keys;
    /** The last fetch, for a caller that waits for it. */
    public static volatile Thread lastFetch;

    @Implementation
    protected static void init(String endpoint, String accessKey, String appId, String deviceID, String path,
                               String[] localConfigKey) {
        ShadowConfigManager.endpoint = endpoint;
        ShadowConfigManager.deviceId = deviceID;
        ShadowConfigManager.path = path;
        ShadowConfigManager.keys = localConfigKey;
    }

    @Implementation
    protected static String[] getConfig(String localConfigKey) {
        String appConfig = read(0);
        return appConfig == null ? null : new String[]{appConfig, read(1)};
    }

    @Implementation
    protected static void fetchConfig() {
        Thread fetch = new Thread(ShadowConfigManager::fetch, "config-fetch");
        lastFetch = fetch;
        fetch.start();
    }

    private static void fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/config").openConnection();
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject reply = new JSONObject(body);
            String appConfig = reply.optString("app_config", null);
            String webConfig = reply.optString("web_config", null);
            write(0, appConfig);
            write(1, webConfig);
            ConfigManager.configCallback(appConfig, reply.optString("device_ip", null), webConfig);
        } catch (Exception e) {
            System.out.println("[config stand-in] fetch failed: " + e);
        }
    }

    private static Path file(int index) {
        return path == null || keys == null ? null : Paths.get(path, keys[index]);
    }

    private static String read(int index) {
        Path file = file(index);
        try {
            return file != null && Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(int index, String value) throws IOException {
        Path file = file(index);
        if (file != null && value != null) {
            Files.write(file, value.getBytes(StandardCharsets.UTF_8));
        }
    }
}
