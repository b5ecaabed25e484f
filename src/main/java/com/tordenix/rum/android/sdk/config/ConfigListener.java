package com.tordenix.rum.android.sdk.config;

/**
 * Told of each new app config that ConfigManager installs.
 */
public interface ConfigListener {
    /**
     * BaseCaptureService treats a null config as everything disabled.
     */
    void onConfigChanged(AppConfig config);
}
