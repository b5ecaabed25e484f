/*
 * Measures how long each activity view takes to load and completes the app's launch timings.
 * Lifecycle callbacks record a view's start under an id built from the activity's simple class
 * name and the activity; the resume that follows removes it and emits a view.load event. A static
 * flag marks the process's cold launch as done. The backgrounded and hotLaunchPending fields carry
 * a return from the background from onStopped through onStarted to onResumed.
 */
package com.tordenix.rum.android.sdk.view;

import android.app.Activity;

import com.tordenix.rum.android.sdk.app.AppInfoProvider;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.core.application.AppStartCounter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.AttributeMap;

/**
 * Load timing per view, keyed by view id: from the view's creation to its first resume. The
 * process's first resume also completes the cold launch (from the SDK's code start), and the first
 * resume after a return from the background completes a hot launch (from that activity's start).
 */
public class ViewTracker {
    private static final String TAG = "ViewTracker";
    /**
     * Static, so only the first resume handled by any instance in the process counts as the cold
     * launch.
     */
    private static volatile boolean coldLaunchDone;
    private final Map<String, Long> viewStarts = new ConcurrentHashMap<>();
    private volatile long startBegin;
    private volatile boolean backgrounded;
    private volatile boolean hotLaunchPending;

    public void registerView(String view, long startNanos) {
        viewStarts.put(view, startNanos);
    }

    public void onPreCreated(Activity activity, String view) {
        registerView(view, Clock.nanoTime());
    }

    public void onPostCreated(Activity activity, String view) {
        Long start = viewStarts.get(view);
        // A missing start, or one of zero or less, means the view was not registered, and nothing
        // is logged.
        if (start != null && start > 0) {
            LogUtils.debug(TAG, "%s created in %d ms", view, (Clock.nanoTime() - start) / 1_000_000);
        }
    }

    public void onResumed(Activity activity) {
        long now = Clock.nanoTime();
        String view = viewId(activity);
        Long start = viewStarts.remove(view);
        if (start != null && start > 0) {
            Map<String, Object> attrs = new AttributeMap(6);
            attrs.put("timestamp", Clock.now());
            attrs.put("event_type", "view");
            attrs.put("view.id", view);
            attrs.put("view.name", activity.getClass().getSimpleName());
            // Nanoseconds become whole milliseconds, truncated: a start at 1,000,000,000 and a
            // resume at 1,250,400,000 give 250.
            attrs.put("view.loading_time", (now - start) / 1_000_000);
            attrs.put("session.id", SdkRuntime.sessionId);
            TelemetryProvider.emit("view.load", attrs);
        }
        AppStartCounter counter = AppStartCounter.getSharedInstance();
        if (!coldLaunchDone) {
            // The flag is set before the code start check, so without a code start time this
            // process reports no cold launch at all.
            coldLaunchDone = true;
            if (counter.getCodeStartTime() > 0) {
                counter.setColdStartTime(now - counter.getCodeStartTime());
                counter.uploadColdStart();
            }
        } else if (hotLaunchPending) {
            // Measured from the latest beginStart call, whichever activity made it.
            counter.uploadHotStart(now - startBegin, counter.getCodeStartTime());
        }
        hotLaunchPending = false;
    }

    /** An activity starts: the time a hot launch is measured from. */
    public void beginStart() {
        startBegin = Clock.nanoTime();
    }

    public void onStarted(Activity activity) {
        // Pending only when onStopped saw the app leave the foreground; onResumed clears it, so
        // one hot launch is reported per return.
        hotLaunchPending = backgrounded;
        backgrounded = false;
    }

    public void onStopped() {
        // A null foreground state is not taken as background.
        if (Boolean.FALSE.equals(AppInfoProvider.getInForeground())) {
            backgrounded = true;
        }
    }

    public void onDestroyed(Activity activity) {
        remove(viewId(activity));
    }

    public void remove(String key) {
        viewStarts.remove(key);
    }

    private static String viewId(Activity activity) {
        return CaptureActivityLifecycleService.buildViewId(activity.getClass().getSimpleName(), activity);
    }
}
