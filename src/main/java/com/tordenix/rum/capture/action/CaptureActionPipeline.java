package com.tordenix.rum.capture.action;

import com.tordenix.rum.android.sdk.capture.BaseCapturePipeline;
import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.view.ViewHolder;

import util.AttributeMap;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaptureActionPipeline extends BaseCapturePipeline {
    public static final String TAG = "CaptureActionPipeline";

    public CaptureActionPipeline(Options options, TelemetryProvider provider) {
        super(options, provider);
    }

    /**
     * Unlike the gesture methods, this path does not check isCaptureEnabled; callers in
     * CaptureActionService check isEnabled first.
     */
    public void recordAction(String name, String type) {
        recordSimpleAction(name, type);
    }

    /**
     * Records an action span with the current view information
     */
    public final void recordSimpleAction(String name, String type) {
        // A fresh map is built per call, so spans never share attribute state.
        AbstractMap<String, Object> attrs = new AttributeMap(0);
        attrs.put("timestamp", Clock.timestamp());
        attrs.put("session.id", SdkRuntime.sessionId);

        // Add action information directly to attributes
        attrs.put("action.type", type);
        attrs.put("action.name", name);

        // Add current view information from ViewHolder
        attrs.put("view.id", ViewHolder.currentViewId());
        attrs.put("view.name", ViewHolder.currentViewName());

        // Add action-specific tags
        attrs.put("action.is_custom", false);
        attrs.put("event_type", "action");

        // Send the action span
        TelemetryProvider.sendSpan(name, attrs);
    }

    /**
     * Record a gesture action with additional attributes
     * @param name Action name
     * @param type Action type
     * @param attributes Additional attributes
     */
    public void recordGestureAction(String name, String type, Map<String, Object> attributes) {
        if (!isCaptureEnabled()) {
            LogUtils.debug(TAG, "Action capture is disabled, skip gesture action: %s", type);
            return;
        }

        AbstractMap<String, Object> attrs = new LinkedHashMap<>();

        // Basic span information
        attrs.put("timestamp", Clock.timestamp());
        attrs.put("session.id", SdkRuntime.sessionId);

        // Action information
        attrs.put("action.type", type);
        attrs.put("action.name", name);

        // Add current view information
        attrs.put("view.id", ViewHolder.currentViewId());
        // This reads the ViewHolder.viewName field directly, while recordSimpleAction calls
        // currentViewName().
        attrs.put("view.name", ViewHolder.viewName);

        // Add action-specific tags
        attrs.put("action.is_custom", false);
        attrs.put("event_type", "action");

        // Add additional attributes
        if (attributes != null && !attributes.isEmpty()) {
            attrs.putAll(attributes);
        }

        // Send the span
        TelemetryProvider.sendSpan(name, attrs);

        LogUtils.debug(TAG, "Recorded gesture action: %s (%s)", name, type);
    }

    /**
     * Record a timed gesture action (with duration calculation)
     * @param name Action name
     * @param timestamp Action timestamp
     * @param startNanos Start time in nanoseconds
     * @param attrs Additional attributes
     */
    public void recordTimedGestureAction(String name, long timestamp, long startNanos, Map<String, Object> attrs) {
        if (!isCaptureEnabled()) {
            LogUtils.debug(TAG, "Action capture is disabled, skip gesture action: %s", name);
            return;
        }

        long endNanos = Clock.nanoTime();
        // Integer division truncates toward zero, so 1,999,999 ns gives 1 ms; a startNanos later
        // than the current reading gives a negative duration.
        long duration = (endNanos - startNanos) / 1000000; // Convert to milliseconds

        AbstractMap<String, Object> enhancedAttrs = new LinkedHashMap<>();

        // Basic span information
        enhancedAttrs.put("timestamp", timestamp);
        enhancedAttrs.put("session.id", SdkRuntime.sessionId);

        // Action information
        enhancedAttrs.put("action.type", name);
        enhancedAttrs.put("action.name", name);
        enhancedAttrs.put("action.duration", duration);

        // Add action-specific tags
        enhancedAttrs.put("action.is_custom", false);
        enhancedAttrs.put("event_type", "action");

        // Add original attrs
        if (attrs != null && !attrs.isEmpty()) {
            enhancedAttrs.putAll(attrs);
        }

        // Add view information if not already present
        if (!enhancedAttrs.containsKey("view.id")) {
            enhancedAttrs.put("view.id", ViewHolder.currentViewId());
        }
        if (!enhancedAttrs.containsKey("view.name")) {
            enhancedAttrs.put("view.name", ViewHolder.currentViewName());
        }

        TelemetryProvider.sendSpan(name, enhancedAttrs);

        LogUtils.debug(TAG, "Recorded gesture action: %s (%s), duration: %d ms", name, name, duration);
    }

    /**
     * Returns false when no CaptureActionService has been constructed or after onUninstall has
     * cleared the static instance.
     */
    public final boolean isCaptureEnabled() {
        BaseCaptureService service = CaptureActionService.instance;
        if (service == null) {
            LogUtils.debug(TAG, "CaptureActionService not available");
            return false;
        }
        return service.isEnabled();
    }
}
