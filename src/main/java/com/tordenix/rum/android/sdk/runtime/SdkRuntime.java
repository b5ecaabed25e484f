package com.tordenix.rum.android.sdk.runtime;

import java.util.UUID;

/**
 * The session that events belong to.
 */
public final class SdkRuntime {
    /**
     * Null until initRuntime runs, so events emitted before then carry no session ID. It is
     * written by initRuntime or reset and read from any thread.
     */
    public static volatile String sessionId;

    private SdkRuntime() {
    }

    /** Starts the first session. */
    public static void initRuntime() {
        sessionId = UUID.randomUUID().toString();
    }

    /** Starts a new session, after the app was in the background for more than a minute. */
    public static void reset() {
        sessionId = UUID.randomUUID().toString();
    }
}
