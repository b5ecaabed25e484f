package com.tordenix.rum.android.sdk.feature;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.options.Options;

/**
 * The switch for custom events, logs, exceptions and resources: open while the SDK runs with an
 * enabled config.
 */
public final class EventFeatureGate {

    private EventFeatureGate() {
    }

    public static boolean isEnabled() {
        Options options = Options.OptionsHolder.getInstance();
        // Closed before start and while the options hold no app config.
        AppConfig config = options != null ? options.getAppConfig() : null;
        return config != null && config.isEnable();
    }
}
