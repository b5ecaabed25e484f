package com.tordenix.rum.capture.activity;

import com.tordenix.rum.android.sdk.capture.BaseCapturePipeline;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;

/**
 * The pipeline of the activity lifecycle capture; its views go out through ViewReporter.
 */
public class CaptureActivityLifecyclePipeline extends BaseCapturePipeline {

    /**
     * Adds nothing to the base pipeline; the options and provider go straight to it.
     */
    public CaptureActivityLifecyclePipeline(Options options, TelemetryProvider provider) {
        super(options, provider);
    }
}
