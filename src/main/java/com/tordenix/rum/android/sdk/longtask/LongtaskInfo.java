package com.tordenix.rum.android.sdk.longtask;

import com.tordenix.rum.android.sdk.stack.StackFormatter;
import com.tordenix.rum.android.sdk.thread.ThreadDumper;
import com.tordenix.rum.core.model.thread.ThreadBean;

/**
 * A long task: how long the main thread was blocked, and the stacks of the watched threads.
 */
public class LongtaskInfo {
    private final ThreadBean[] stackTraces;
    private final long durationMs;

    /** The stacks of the given threads. */
    public LongtaskInfo(Thread[] threads, long durationMs) {
        // One entry per given thread, in the given order. Each stack is read here, one thread
        // after another, so the stacks are not a single consistent snapshot.
        this.stackTraces = new ThreadBean[threads.length];
        for (int i = 0; i < threads.length; i++) {
            Thread thread = threads[i];
            stackTraces[i] = new ThreadBean(thread.getName(), thread.getId(), thread.getState().name(), thread.getStackTrace());
        }
        this.durationMs = durationMs;
    }

    /** The stacks of every thread but the watchdog, the main thread first. */
    public LongtaskInfo(Thread watchdog, long durationMs) {
        // The dump leaves out the watchdog, so the thread taking it does not appear in its own
        // report.
        this.stackTraces = ThreadDumper.dump(watchdog);
        this.durationMs = durationMs;
    }

    public ThreadBean[] getStackTraces() {
        return stackTraces;
    }

    public String getSnapshots() {
        // Example: durationMs 700 and 3 stacks give "blocked 700 ms, 3 threads".
        return "blocked " + durationMs + " ms, " + stackTraces.length + " threads";
    }

    @Override
    public String toString() {
        return "Long task: main thread " + getSnapshots() + "\n" + StackFormatter.format(stackTraces);
    }
}
