package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * A pipeline with the SDK's options; its events go to the active telemetry provider.
 */
public class BaseCapturePipeline implements ICapturePipeline<Object> {
    /**
     * Only the options are kept; the provider argument is not stored.
     */
    public final Options options;

    public BaseCapturePipeline(Options options, TelemetryProvider provider) {
        this.options = options;
    }
}
