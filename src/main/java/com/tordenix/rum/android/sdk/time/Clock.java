package com.tordenix.rum.android.sdk.time;

import android.os.SystemClock;

/**
 * Wall-clock milliseconds for event timestamps, and monotonic nanoseconds for durations.
 */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        // Wall clock: it can jump when the device time changes, so two of these values must never
        // be subtracted for a duration.
        return System.currentTimeMillis();
    }

    public static long timestamp() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Monotonic nanoseconds, the same clock as {@code SdkUtils.currentNanos()}. */
    public static long nanoTime() {
        // Only the difference between two values has meaning.
        return System.nanoTime();
    }

    /** Monotonic nanoseconds since boot, counting deep sleep: compared across background and foreground. */
    public static long elapsedNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
