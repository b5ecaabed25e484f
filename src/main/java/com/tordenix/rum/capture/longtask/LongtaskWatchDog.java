package com.tordenix.rum.capture.longtask;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import util.AttributeMap;

import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.longtask.LongtaskInfo;
import com.tordenix.rum.android.sdk.stack.StackFormatter;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.core.model.thread.ThreadScopeEnum;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * LongTask Watchdog
 *
 * NOTE: this thread will not die until interruption (call to {@link #interrupt()}).
 *
 * <ul>
 * <li>Default timeout ms is `5s` (use `LongtaskWatchDog(int)` to change this)
 * <li>Default listener logs and reports the long task (use `setListener` to change this)
 * <li>Default interruption handler logs the interruption (use `setInterruptHandler` to change this)
 * <li>Not reporting anything if the debugger is connected (can be disabled with `setIgnoreDebugger`)
 * </ul>
 */
public class LongtaskWatchDog extends Thread {
    /**
     * Used as both the sleep interval and the detection threshold when no value is given.
     */
    public static final int DEFAULT_THRESHOLD_MS = 5000; // 默认 5 s
    public interface LongtaskListener {
        void onLongtask(LongtaskInfo longtask);
    }
    /**
     * Catches everything so that a failed report cannot escape run() and end the watchdog thread.
     */
    public static final LongtaskListener DEFAULT_LISTENER = new LongtaskListener() {
        public void onLongtask(LongtaskInfo longtask) {
            LogUtils.error(LONGTASK_TAG, longtask.toString());
            try {
                reportLongtask(longtask);
            } catch (Throwable e) {
                Log.e(LONGTASK_TAG, e.getMessage(), e);
            }
        }
    };

    private static final String LONGTASK_TAG = "Longtask";
    public interface StallFilter {
        /**
         * @param delayMs accumulated time the main thread has been blocked
         * @return milliseconds to delay the assessment, or &lt;=0 to assess immediately
         */
        long adjustDelay(long delayMs);
    }

    public static final StallFilter DEFAULT_STALL_FILTER = new StallFilter() {
        public long adjustDelay(long delayMs) {
            return 0;
        }
    };

    static public interface InterruptHandler {
        /**
         * @param e InterruptedException
         */
        void onInterrupted(InterruptedException e);
    }

    public static final InterruptHandler DEFAULT_INTERRUPT_HANDLER = new InterruptHandler() {
        public void onInterrupted(InterruptedException e) {
            LogUtils.warn("LongtaskWatchdog", "Interrupted: " +e.getMessage());
        }
    };

    /**
     * The interval in milliseconds between each check.
     */
    public final int intervalMs;

    /**
     * These are read by the watchdog thread on every pass. The setters replace null with the
     * defaults, so they are never null when set through them.
     */
    public LongtaskListener listener = DEFAULT_LISTENER;
    public StallFilter stallFilter = DEFAULT_STALL_FILTER;
    public InterruptHandler interruptHandler = DEFAULT_INTERRUPT_HANDLER;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ThreadScopeEnum threadScope = ThreadScopeEnum.ALL;
    public boolean ignoreDebugger = false;

    /**
     * elapsedMs is written by the watchdog thread and by the main thread through resetTask, so it
     * is atomic. reported is volatile for the same reason.
     */
    public final AtomicLong elapsedMs = new AtomicLong(0);
    public volatile boolean reported = false;
    /**
     * Posted to the main thread, it runs only once the main looper is free. A non-zero elapsedMs
     * after a sleep therefore means the main thread has been blocked for at least that long.
     */
    public final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            elapsedMs.set(0);
            reported = false;
        }
    };

    public LongtaskWatchDog() {
        this(DEFAULT_THRESHOLD_MS);
    }

    /**
     * The threshold is also the sleep interval. With 5000, a block is detected after 5 to 10 s,
     * depending on when it starts relative to the posted reset. It must be positive: Thread.sleep
     * throws IllegalArgumentException for a negative value.
     */
    public LongtaskWatchDog(int thresholdMs) {
        super();
        this.intervalMs = thresholdMs;
    }

    public int getInterval() {
        return intervalMs;
    }

    public LongtaskWatchDog setListener(LongtaskListener listener) {
        if (listener == null) {
            this.listener = DEFAULT_LISTENER;
        } else {
            this.listener = listener;
        }
        return this;
    }

    public LongtaskWatchDog setStallFilter(StallFilter stallFilter) {
        if (stallFilter == null) {
            this.stallFilter = DEFAULT_STALL_FILTER;
        } else {
            this.stallFilter = stallFilter;
        }
        return this;
    }

    public LongtaskWatchDog setInterruptHandler(InterruptHandler interruptHandler) {
        if (interruptHandler == null) {
            this.interruptHandler = DEFAULT_INTERRUPT_HANDLER;
        } else {
            this.interruptHandler = interruptHandler;
        }
        return this;
    }

    /**
     * Set the option to monitor Android Debugger
     *
     * - Default is false
     * - If false watchdog will detect Debugger, and allow Debugger to interrupt the application
     *  - If true watchdog will not detect Debugger, and not allow Debugger to interrupt the application
     *
     * @param ignoreDebugger Whether the watchdog ignores the Android Debugger
     * @return LongtaskWatchDog for chaining
     */
    public LongtaskWatchDog setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }

    public ThreadScopeEnum getThreadScope() {
        return threadScope;
    }

    public LongtaskWatchDog setThreadScope(ThreadScopeEnum threadScope) {
        this.threadScope = threadScope;
        return this;
    }

    @Override
    public void run() {
        setName("RUM-Longtask-WatchDog");
        long interval = intervalMs;
        while (!isInterrupted()) {
            // A new reset is posted only after the previous one has run. While the main thread
            // stays blocked, elapsedMs keeps growing across passes, e.g. 5000, 10000, 15000.
            boolean needPost = (elapsedMs.get() == 0);
            // A new block starts from the normal interval, whatever the filter returned last.
            if (needPost) {
                interval = intervalMs;
            }
            elapsedMs.addAndGet(interval);
            if (needPost) {
                mainHandler.post(resetTask);
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                interruptHandler.onInterrupted(e);
                return;
            }
            // reported stays true until resetTask runs, so one continuous block produces at most
            // one report.
            if (elapsedMs.get() != 0 && !reported) {
                // A paused debugger looks like a block. Marking it reported suppresses further
                // warnings until the main thread runs again.
                if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                    Log.w(LONGTASK_TAG, "An LongTask was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                    reported = true;
                    continue;
                }
                // A positive return becomes the next sleep and is also added to elapsedMs, so the
                // filter sees the larger total on the next pass. Zero or less reports now.
                interval = this.stallFilter.adjustDelay(elapsedMs.get());
                if (interval > 0) {
                    continue;
                }
                LongtaskInfo longtask;
                if (this.threadScope == ThreadScopeEnum.ONLY_MAIN) {
                    // 捕获主线程堆栈
                    Thread mainThread = Looper.getMainLooper().getThread();
                    longtask = new LongtaskInfo(new Thread[]{mainThread}, elapsedMs.get());
                } else {
                    // Passes the watchdog thread itself, not the main thread.
                    longtask = new LongtaskInfo(Thread.currentThread(), elapsedMs.get());
                }
                listener.onLongtask(longtask);
                reported = true;
                // Restores the normal interval after the filter changed it, including a zero or
                // negative value.
                interval = intervalMs;
            }
        }
    }

    /**
     * The timestamp is taken at report time, which is at least one interval after the block began.
     */
    public static void reportLongtask(LongtaskInfo longtask) {
        Map<String, Object> tags = new AttributeMap(0);
        // 补充时间戳
        tags.put("timestamp", Clock.now());
        tags.put("event_type", "longTask");
        tags.put("longtask.type", "main");
        tags.put("longtask.message", "main");
        tags.put("longtask.source", "EVENT");
        tags.put("longtask.stack", StackFormatter.format(longtask.getStackTraces()));
        tags.put("longtask.snapshots", longtask.getSnapshots());
        TelemetryProvider.report(LONGTASK_TAG, tags);
    }
}
