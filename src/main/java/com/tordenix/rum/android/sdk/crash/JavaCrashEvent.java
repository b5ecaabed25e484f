package com.tordenix.rum.android.sdk.crash;

import android.content.Context;
import android.util.Log;

import com.tordenix.rum.android.sdk.options.Options;

/**
 * An uncaught exception and the thread it ended.
 */
public class JavaCrashEvent {
    private final Thread thread;
    private final Throwable throwable;

    public JavaCrashEvent(Thread thread, Throwable throwable) {
        this.thread = thread;
        this.throwable = throwable;
    }

    public Thread getThread() {
        return thread;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /** The lines of the stack trace, causes included. */
    public String[] getStackFrames() {
        // Log.getStackTraceString gives an empty string for a null throwable or a chain holding an
        // UnknownHostException; the result is then one empty line.
        return Log.getStackTraceString(throwable).split("\n");
    }

    /**
     * Null before the SDK starts.
     */
    public static Context getContext() {
        Options options = Options.OptionsHolder.getInstance();
        return options != null ? options.getContext() : null;
    }

    /** The name of the SDK's SharedPreferences, without the {@code _rum} suffix. */
    public static String getStoragePrefix() {
        // Unlike getContext, this throws while no options are set.
        return Options.OptionsHolder.getInstance().getPrefix();
    }
}
