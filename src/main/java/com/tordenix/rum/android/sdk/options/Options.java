package com.tordenix.rum.android.sdk.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.ReportConfig;
import com.tordenix.rum.android.sdk.config.WebConfig;
import com.tordenix.rum.android.sdk.network.ClientIpStore;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.view.ViewHolder;

import java.util.Map;

/**
 * What the SDK was started with, the configs it installed, and the current values that events
 * carry. The started SDK's instance is in {@link OptionsHolder}.
 */
public class Options {
    private final Context context;
    private final String appId;
    private final String accessKey;
    private final String endpoint;
    private final String env;
    private final String framework;
    /**
     * These are volatile because they are set as configs are installed and read without a lock
     * from other threads, such as the upload thread.
     */
    private volatile boolean remoteConfigDisabled;
    private volatile AppConfig appConfig;
    private volatile ReportConfig reportConfig;
    private volatile WebConfig webConfig;

    public Options(Context context, String appId, String accessKey, String endpoint, String env, String framework) {
        this.context = context;
        this.appId = appId;
        this.accessKey = accessKey;
        this.endpoint = endpoint;
        this.env = env;
        this.framework = framework;
    }

    /**
     * The instance is null until set. TelemetryProvider and ClientIpStore read it and treat null
     * as "not started".
     */
    public static class OptionsHolder {
        private static volatile Options instance;

        public static Options getInstance() {
            return instance;
        }

        public static void set(Options options) {
            instance = options;
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getEnv() {
        return env;
    }

    public String getFramework() {
        return framework;
    }

    /** The name under which the SDK keeps its files and its SharedPreferences ({@code <prefix>_rum}). */
    public String getPrefix() {
        return appId;
    }

    /** The client IP that the config server last reported, or null. */
    public String getDeviceIp() {
        return ClientIpStore.getIp();
    }

    public boolean isRemoteConfigDisabled() {
        return remoteConfigDisabled;
    }

    public void setRemoteConfigDisabled(boolean remoteConfigDisabled) {
        this.remoteConfigDisabled = remoteConfigDisabled;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /** The report config set last, else the app config's, else null (the defaults). */
    public ReportConfig getReportConfig() {
        // An explicit report config wins even over an app config installed later;
        // setReportConfig(null) brings back the fallback.
        if (reportConfig != null) {
            return reportConfig;
        }
        // Read once into a local, so a concurrent setAppConfig(null) between the check and the
        // call cannot cause a null dereference.
        AppConfig config = appConfig;
        return config != null ? config.getReportConfig() : null;
    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    public WebConfig getWebConfig() {
        return webConfig;
    }

    public void setWebConfig(WebConfig webConfig) {
        this.webConfig = webConfig;
    }

    // No caller sets a user, user tags, properties or global extras: they stay unset.
    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserTags() {
        return null;
    }

    public String getProperties() {
        return null;
    }

    public Map<String, Object> getGlobalExtra() {
        return null;
    }

    public String getViewId() {
        return ViewHolder.currentViewId();
    }

    /**
     * Reads the field directly, unlike getViewId, which goes through currentViewId().
     */
    public String getViewName() {
        return ViewHolder.viewName;
    }

    public String getSessionId() {
        return SdkRuntime.sessionId;
    }

    /**
     * Same value as getDeviceIp.
     */
    public String getNetIp() {
        return ClientIpStore.getIp();
    }

    public String getNetModel() {
        // Null when offline or before the SDK has a context.
        return ClientIpStore.getNetworkData().getConnectionType();
    }

    /** The persisted {@code app.in_foreground}, or null when none was written. */
    public Boolean getAppInForeground() {
        // Throws NullPointerException when context is null. Example: appId "shop" reads the
        // preferences named "shop_rum".
        SharedPreferences prefs = context.getSharedPreferences(getPrefix() + "_rum", Context.MODE_PRIVATE);
        // contains is checked first so that "never written" (null) is told apart from a stored
        // false.
        return prefs.contains("app.in_foreground") ? prefs.getBoolean("app.in_foreground", false) : null;
    }
}
