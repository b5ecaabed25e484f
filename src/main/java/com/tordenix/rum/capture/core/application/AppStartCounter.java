/*
 * Records app launch timings and reports them as "application" telemetry events. A caller stores a
 * code-start mark and a cold-start time on the shared instance. uploadColdStart then emits one
 * "cold_launch" event only when both are positive, and clears the cold-start value. uploadHotStart
 * emits "hot_launch" from values passed in, and both paths build and emit the attribute map
 * through reportAppState under "app.start".
 */
package com.tordenix.rum.capture.core.application;

import com.tordenix.rum.android.sdk.util.SdkUtils;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.time.Clock;

import java.util.AbstractMap;

import util.AttributeMap;

public class AppStartCounter {
    public long coldStartTime = 0;
    public long codeStartTime = 0;
    public static final String TAG = "AppStartCounter";

    /**
     * The instance is created when Holder is first loaded, so getSharedInstance hands back the
     * same object on every call.
     */
    public static class Holder {
        public static final AppStartCounter INSTANCE = new AppStartCounter();

        public static AppStartCounter getInstance() {
            return INSTANCE;
        }
    }

    public static AppStartCounter getSharedInstance() {
        return AppStartCounter.Holder.getInstance();
    }

    public AppStartCounter() {}

    public void setCodeStartTime(long time) {
        codeStartTime = time;
        LogUtils.info(TAG, "markCodeStartTimeLine");
    }

    public long getCodeStartTime() {
        return codeStartTime;
    }

    public void markCodeStartNow() {
        setCodeStartTime(SdkUtils.currentNanos());
    }

    public void resetCodeStartTime() {
        codeStartTime = 0;
        LogUtils.info(TAG, "resetCodeStartTimeline");
    }

    public void setColdStartTime(long time) {
        coldStartTime = time;
        LogUtils.info(TAG, "coldStart: %d", time);
    }

    public void uploadColdStart() {
        // Zero means not set, and resetCodeStartTime returns the code-start mark to zero, which
        // blocks this upload until it is marked again.
        if (coldStartTime <= 0 || codeStartTime <= 0) {
            return;
        }
        LogUtils.info(TAG, "coldStartUpload: %d", coldStartTime);

        // Two integer divisions by 1000 scale the value down a million times and truncate, so
        // 2,500,999,999 becomes 2500.
        reportAppState("cold_launch", coldStartTime / 1000 / 1000, null);
        // Cleared after emitting, so a repeat call does nothing until setColdStartTime runs again;
        // the code-start mark is kept.
        coldStartTime = 0;
    }

    /**
     * Reads its arguments, which shadow the fields, and leaves both fields unchanged.
     */
    public void uploadHotStart(long coldStartTime, long codeStartTime) {
        if (coldStartTime <= 0 || codeStartTime <= 0) {
            return;
        }
        LogUtils.info(TAG, "hotStartUpload: %d", coldStartTime);

        reportAppState("hot_launch", coldStartTime / 1000 / 1000, null);
    }

    public void reportAppState(String state, Long duration, Boolean rumSampled) {
        String sessionId = SdkRuntime.sessionId;
        AbstractMap attribute = new AttributeMap(0);
        attribute.put("timestamp", Clock.now());
        attribute.put("session.id", sessionId);
        attribute.put("event_type", "application");
        attribute.put("application.state", state);
        attribute.put("application.duration", duration);
        attribute.put("rum.sampled", true);

        TelemetryProvider.emit("app.start", attribute);
    }
}
