package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.android.sdk.feature.EventFeatureGate;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.view.ViewHolder;

import java.util.Map;

import util.AttributeMap;

/**
 * Reports one loaded resource (a request or a WebView page) with its URL, method, status and
 * duration, while the SDK runs with an enabled config.
 */
public final class ResourceReporter {

    private ResourceReporter() {
    }

    /** status is null when it is not known; durationNanos is converted to ms. */
    public static void report(String type, String url, String method, Integer status, long durationNanos) {
        // Checked before any attributes are built, so a disabled SDK does no work per request.
        if (!EventFeatureGate.isEnabled()) {
            return;
        }
        // Sized for ten entries, the number put below.
        Map<String, Object> attrs = new AttributeMap(10);
        attrs.put("timestamp", Clock.now());
        attrs.put("event_type", "resource");
        attrs.put("resource.type", type);
        attrs.put("resource.url", url);
        attrs.put("resource.method", method);
        // May be null; the key is put even then.
        attrs.put("resource.status_code", status);
        // Integer division truncates. For example, 1_999_999 ns gives 1 ms, and anything under 1
        // ms gives 0.
        attrs.put("resource.duration", durationNanos / 1_000_000);
        attrs.put("view.id", ViewHolder.currentViewId());
        attrs.put("view.name", ViewHolder.viewName);
        attrs.put("session.id", SdkRuntime.sessionId);
        TelemetryProvider.emit("resource", attrs);
    }
}
