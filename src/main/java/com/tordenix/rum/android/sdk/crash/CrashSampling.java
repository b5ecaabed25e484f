package com.tordenix.rum.android.sdk.crash;

import com.tordenix.rum.android.sdk.pipeline.SamplingPolicy;

/**
 * The sampling of Java crashes, set from the java_crash collector when the SDK starts; with none
 * set, no crash is kept.
 */
public final class CrashSampling {
    /**
     * Written once by start, before the Java crash handler is installed; null keeps no crash.
     */
    public static volatile SamplingPolicy policy;

    private CrashSampling() {
    }
}
