package com.tordenix.rum.android.sdk.anr;

import android.content.Context;

import com.tordenix.rum.android.sdk.capture.BaseCapturePipeline;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;

import org.json.JSONException;

/**
 * Keeps a collected ANR as {@code localAnr} in the SDK's SharedPreferences: the process may not
 * survive it, so the ANR service reports it on its next install.
 */
public class AnrPipeline extends BaseCapturePipeline {
    private static final String TAG = "AnrPipeline";

    public AnrPipeline(Options options, TelemetryProvider provider) {
        super(options, provider);
    }

    public void report(AnrInfo anr) {
        try {
            // commit, not apply, so the write finishes before returning, since the process may end
            // soon after. One key holds one ANR, so a new one replaces any not yet reported.
            options.getContext().getSharedPreferences(options.getPrefix() + "_rum", Context.MODE_PRIVATE)
                    .edit().putString("localAnr", anr.toJson()).commit();
        } catch (JSONException e) {
            // On a JSON failure this ANR is lost.
            LogUtils.error(TAG, "save ANR failed", e);
        }
    }
}
