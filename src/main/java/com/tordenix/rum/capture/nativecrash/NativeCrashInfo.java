/*
 * Holds one native crash parsed from a minidump; each field is set once in the constructor and
 * only read back through the getters.
 */
package com.tordenix.rum.capture.nativecrash;

import java.util.List;

/**
 * A native crash read from a minidump: when (seconds), why, the stack and the crashing thread.
 */
public class NativeCrashInfo {
    private final long timeDateStamp;
    private final String crashReason;
    private final List<String> stackTraces;
    private final String requestingThread;

    public NativeCrashInfo(long timeDateStamp, String crashReason, List<String> stackTraces, String requestingThread) {
        this.timeDateStamp = timeDateStamp;
        this.crashReason = crashReason;
        this.stackTraces = stackTraces;
        this.requestingThread = requestingThread;
    }

    public long getTimeDateStamp() {
        return timeDateStamp;
    }

    public String getCrashReason() {
        return crashReason;
    }

    /**
     * Returns the very list given to the constructor, so changes made through either reference
     * show in both.
     */
    public List<String> getStackTraces() {
        return stackTraces;
    }

    public String getRequestingThread() {
        return requestingThread;
    }
}
