/*
 * Routes every level method, under both its short and long name, into one log step. That step
 * formats the message, appends any Throwable's stack trace and writes the text with Log.println at
 * the chosen level.
 */
package com.tordenix.rum.android.sdk.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's logging: each level goes to android.util.Log. The message is formatted only when args
 * are given, and a Throwable among the args is logged as the throwable.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String message, Object... args) {
        log(Log.DEBUG, tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        log(Log.WARN, tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        log(Log.ERROR, tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        log(Log.DEBUG, tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        log(Log.INFO, tag, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        log(Log.WARN, tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        log(Log.ERROR, tag, message, args);
    }

    public static void verbose(String tag, String message, Object... args) {
        log(Log.VERBOSE, tag, message, args);
    }

    private static void log(int level, String tag, String message, Object[] args) {
        // valueOf turns a null message into the text null instead of failing.
        String text = String.valueOf(message);
        Throwable throwable = null;
        if (args != null && args.length > 0) {
            // When several args are Throwables, the last one is logged. It also stays a format
            // argument, so a %s in the message shows its toString.
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    throwable = (Throwable) arg;
                }
            }
            try {
                // "took %d ms" with 12 gives "took 12 ms", and extra args without a pattern are
                // ignored. A %d given a String arg throws, and the text is kept as written.
                text = String.format(text, args);
            } catch (IllegalFormatException ignored) {
                // An unmatched pattern is logged as written.
            }
        }
        if (throwable != null) {
            // The trace follows a newline in the same text, so the message and its trace go out in
            // one println call.
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(level, tag, text);
    }
}
