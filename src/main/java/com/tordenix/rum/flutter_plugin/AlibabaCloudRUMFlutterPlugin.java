package com.tordenix.rum.flutter_plugin;

import java.util.Map;

/**
 * Keeps the network trace config for the Flutter side; ConfigManager hands it over by reflection.
 */
public class AlibabaCloudRUMFlutterPlugin {
    /**
     * Null until ConfigManager hands the config over.
     */
    private static volatile Map<String, Object> networkTraceConfig;

    /**
     * Called by reflection from ConfigManager; keep its name and parameter type.
     */
    private static void setNetworkTraceConfig(Map<String, Object> config) {
        networkTraceConfig = config;
    }

    public static Map<String, Object> getNetworkTraceConfig() {
        return networkTraceConfig;
    }
}
