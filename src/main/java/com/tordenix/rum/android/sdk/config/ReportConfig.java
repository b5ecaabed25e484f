package com.tordenix.rum.android.sdk.config;

/**
 * How events are batched: a batch is sent when it holds maxBatchCount events, or flushInterval
 * milliseconds after its first event.
 */
public class ReportConfig {
    /**
     * Defaults: 20 events or 5000 ms. For example, 3 events in a quiet period are sent 5 s after
     * the first; the 20th event sends at once.
     */
    private long flushInterval = 5000;
    private long maxBatchCount = 20;

    public long getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    public long getMaxBatchCount() {
        return maxBatchCount;
    }

    public void setMaxBatchCount(long maxBatchCount) {
        this.maxBatchCount = maxBatchCount;
    }
}
