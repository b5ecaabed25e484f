package com.tordenix.rum.android.sdk.pipeline;

import com.tordenix.rum.android.sdk.util.SdkUtils;

/**
 * Samples events at a rate from 0 (none) to 100 (all).
 */
public class SamplingPolicy {
    private final double sampleRate;

    public SamplingPolicy(double sampleRate) {
        // The rate is kept as given; nothing here clamps it to 0..100.
        this.sampleRate = sampleRate;
    }

    public boolean shouldSampleEvent() {
        return SdkUtils.isSampled(sampleRate);
    }

    public double getSampleRate() {
        return sampleRate;
    }
}
