package com.tordenix.rum.android.sdk.view;

import android.content.Context;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.util.SdkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.AttributeMap;

/**
 * Reports views and the app's foreground state. A started view becomes the current one; whether
 * it is sampled follows the session sampling and is kept as {@code last_view_sampled}, so that a
 * crash reported by the next process knows it. A sampled view's start and end are reported, the
 * end with its time on screen.
 */
public class ViewReporter {
    private static final ViewReporter INSTANCE = new ViewReporter();
    /**
     * Holds sampled views only, by id; ending an unsampled or unknown id reports nothing.
     */
    private final Map<String, Long> sampledViewStarts = new ConcurrentHashMap<>();

    public static ViewReporter getInstance() {
        return INSTANCE;
    }

    public void startView(String name, String type, String id) {
        Options options = Options.OptionsHolder.getInstance();
        AppConfig config = options != null ? options.getAppConfig() : null;
        // Without options or config every view is sampled.
        boolean sampled = SdkUtils.isSampled(config != null ? config.getSampling() : 100);
        // The current view changes even when it is not sampled, so later events see the flag.
        ViewHolder.viewId = id;
        ViewHolder.viewName = name;
        ViewHolder.viewSampled = sampled;
        if (options != null) {
            // apply writes in the background; the stored flag outlives the process so a crash
            // reported on the next launch knows it.
            options.getContext().getSharedPreferences(options.getPrefix() + "_rum", Context.MODE_PRIVATE)
                    .edit().putBoolean("last_view_sampled", sampled).apply();
        }
        if (!sampled) {
            return;
        }
        // A second start of the same id replaces its start time.
        sampledViewStarts.put(id, Clock.nanoTime());
        Map<String, Object> attrs = viewAttributes(name, type, id, "start");
        TelemetryProvider.emit("view", attrs);
    }

    public void endView(String id) {
        // Removed so that a second end for the same id reports nothing.
        Long start = sampledViewStarts.remove(id);
        if (start == null) {
            return;
        }
        // The end event has only the id; name and type are null.
        Map<String, Object> attrs = viewAttributes(null, null, id, "end");
        // Nanoseconds to milliseconds, e.g. 1,500,000,000 ns gives 1500.
        attrs.put("view.time_spent", (Clock.nanoTime() - start) / 1_000_000);
        TelemetryProvider.emit("view", attrs);
    }

    /** Reports "foreground" or "background". */
    public void reportAppState(String state) {
        Map<String, Object> attrs = new AttributeMap(4);
        attrs.put("timestamp", Clock.now());
        attrs.put("event_type", "application");
        attrs.put("application.state", state);
        attrs.put("session.id", SdkRuntime.sessionId);
        TelemetryProvider.emit("app.state", attrs);
    }

    private static Map<String, Object> viewAttributes(String name, String type, String id, String phase) {
        Map<String, Object> attrs = new AttributeMap(8);
        attrs.put("timestamp", Clock.now());
        attrs.put("event_type", "view");
        attrs.put("view.phase", phase);
        attrs.put("view.id", id);
        attrs.put("view.name", name);
        attrs.put("view.type", type);
        attrs.put("session.id", SdkRuntime.sessionId);
        return attrs;
    }
}
