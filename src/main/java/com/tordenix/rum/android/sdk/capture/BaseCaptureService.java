package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.config.ConfigListener;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.pipeline.SamplingPolicy;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * A capture that follows the collector of its name in each app config: installed when the config
 * and the collector are enabled, uninstalled when either is not, and otherwise told of the
 * change. The sampler follows the collector's sampling.
 */
public abstract class BaseCaptureService implements ConfigListener {
    public final Options options;
    public final ICapturePipeline<?> pipeline;
    /**
     * Null until a config names this collector; replaced with each config that does.
     */
    public volatile SamplingPolicy sampler;
    /**
     * Keeps the last collector found, so an uninstall after a config that lacks it still gets that
     * collector.
     */
    private volatile CollectorConfig collector;
    private volatile boolean running;

    public BaseCaptureService(Options options, TelemetryProvider provider) {
        this(options, provider, null);
    }

    public BaseCaptureService(Options options, TelemetryProvider provider, ICapturePipeline<?> pipeline) {
        this.options = options;
        this.pipeline = pipeline;
    }

    /** The name of this capture's collector in the app config. */
    public abstract String captureName();

    public abstract String captureType();

    public void onInstall(CollectorConfig config) {
    }

    public void onUninstall(CollectorConfig config) {
    }

    public void onCaptureConfigChanged(CollectorConfig config) {
    }

    /** Whether the capture is installed; a capture that tracks this itself says so here. */
    public boolean isEnabled(CollectorConfig config) {
        return running;
    }

    public boolean isEnabled() {
        return isEnabled(collector);
    }

    @Override
    public synchronized void onConfigChanged(AppConfig config) {
        CollectorConfig found = config != null ? config.getCollector(captureName()) : null;
        boolean wanted = config != null && config.isCollectorEnabled(found);
        // A config without this collector keeps the previous collector and sampler.
        if (found != null) {
            collector = found;
            sampler = new SamplingPolicy(found.getSamplingRate());
        }
        if (!wanted) {
            if (isEnabled(collector)) {
                onUninstall(collector);
            }
            running = false;
        } else if (!isEnabled(found)) {
            onInstall(found);
            // Set after onInstall, so if it throws the capture stays not running.
            running = true;
        } else {
            onCaptureConfigChanged(found);
        }
    }
}
