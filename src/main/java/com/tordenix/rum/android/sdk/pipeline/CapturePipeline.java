package com.tordenix.rum.android.sdk.pipeline;

import com.tordenix.rum.android.sdk.capture.BaseCapturePipeline;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;

/**
 * A pipeline for captured items of type T, enabled while the installed app config is.
 */
public class CapturePipeline<T> extends BaseCapturePipeline {

    public CapturePipeline(Options options, TelemetryProvider provider) {
        super(options, provider);
    }

    public boolean enabled() {
        // Options are read on every call, so installing or replacing the app config turns the
        // pipeline on or off without rebuilding it. With no config installed, it stays disabled.
        AppConfig config = options.getAppConfig();
        return config != null && config.isEnable();
    }
}
