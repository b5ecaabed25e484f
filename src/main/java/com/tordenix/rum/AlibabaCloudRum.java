/*
 * Starts the SDK through a builder. start stores the options globally and marks the code start. It
 * then builds telemetry and asks ConfigManager for the app config. Each capture service is then
 * joined to config changes and handed the current config. The Java crash handler and the long-task
 * watchdog are started only if their collectors are enabled at start, and they are not joined to
 * later configs. The framework from setAppFramework is read once inside start, so it must be set
 * before start to reach the options.
 */
package com.tordenix.rum;

import android.content.Context;

import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.crash.CrashSampling;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.pipeline.SamplingPolicy;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.tordenix.rum.capture.javacrash.CaptureJavaCrashPipeline;
import com.tordenix.rum.capture.longtask.LongtaskWatchDog;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;
import com.tordenix.rum.config.ConfigManager;

/**
 * The SDK's entry: {@code AlibabaCloudRum.withServiceId(id)...start(context)} creates the SDK's
 * options, telemetry and config, then the capture parts that the config's collectors enable.
 */
public final class AlibabaCloudRum {
    private static final String TAG = "AlibabaCloudRum";
    /**
     * Static and volatile, so a framework set on any thread before start is seen by start. Left
     * null, it passes a null framework name to Options.
     */
    private static volatile Framework framework;

    public enum Env {
        PRE("pre"),
        DAILY("daily"),
        PROD("prod");

        private final String value;

        Env(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    public enum Framework {
        FLUTTER
    }

    private AlibabaCloudRum() {
    }

    public static void setAppFramework(Framework appFramework) {
        framework = appFramework;
    }

    public static Builder withServiceId(String serviceId) {
        return new Builder(serviceId);
    }

    public static final class Builder {
        private final String serviceId;
        private String workspace;
        private String endpoint;
        /**
         * start calls env.stringValue(), so a null env given to withEnvironment ends start with a
         * NullPointerException.
         */
        private Env env = Env.PROD;

        private Builder(String serviceId) {
            this.serviceId = serviceId;
        }

        public Builder withWorkspace(String workspace) {
            this.workspace = workspace;
            return this;
        }

        public Builder withEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder withEnvironment(Env env) {
            this.env = env;
            return this;
        }

        /** Starts the SDK; throws when its config library cannot be initialised. */
        public void start(Context context) throws Exception {
            Framework appFramework = framework;
            Options options = new Options(context.getApplicationContext(), serviceId, workspace, endpoint,
                    env.stringValue(), appFramework != null ? appFramework.name() : null);
            // Set before any capture is built, since helpers such as ContextHelper and
            // EventFeatureGate read the options through this holder rather than being passed them.
            Options.OptionsHolder.set(options);
            AppStartCounter.getSharedInstance().markCodeStartNow();
            TelemetryProvider provider = new TelemetryProvider(endpoint);

            ConfigManager configManager = ConfigManager.getInstance();
            configManager.init(options, provider);
            AppConfig config = configManager.start();
            // A null config ends start with the options already stored, so no capture is created
            // or registered.
            if (config == null) {
                LogUtils.warn(TAG, "no config, the SDK stops");
                return;
            }
            join(CaptureActivityLifecycleService.newInstance(options, provider), config);
            CaptureActionService action = CaptureActionService.create(options, provider);
            // Tracking begins before the first config reaches the action service through join.
            action.startTracking();
            join(action, config);
            join(CaptureANRService.create(options, provider), config);
            join(CaptureNativeCrashService.create(options, provider), config);
            CollectorConfig javaCrash = enabledCollector(config, "java_crash");
            if (javaCrash != null) {
                // Until this runs, CrashSampling.policy stays null. The policy takes the
                // collector's rate on the 0 to 100 scale.
                CrashSampling.policy = new SamplingPolicy(javaCrash.getSamplingRate());
                new CaptureJavaCrashPipeline(options, provider).installHandler();
            }
            CollectorConfig longtask = enabledCollector(config, "longtask");
            // A threshold of 0 or less, the CollectorConfig default, uses the watchdog's own
            // default. A threshold of 300 builds a watchdog with 300 ms.
            if (longtask != null) {
                (longtask.getThreshold() > 0 ? new LongtaskWatchDog(longtask.getThreshold()) : new LongtaskWatchDog()).start();
            }
        }

        /** The named collector when it and the config are enabled, else null. */
        private static CollectorConfig enabledCollector(AppConfig config, String name) {
            // getCollector gives null for an unknown name, and isCollectorEnabled then gives
            // false, so the result is null.
            CollectorConfig collector = config.getCollector(name);
            return config.isCollectorEnabled(collector) ? collector : null;
        }

        private static void join(BaseCaptureService service, AppConfig config) {
            // Registering comes first, so configs installed later also reach the service. The
            // direct call then installs it now if its collector is on.
            ConfigManager.getInstance().registerConfigChanged(service);
            service.onConfigChanged(config);
        }
    }
}
