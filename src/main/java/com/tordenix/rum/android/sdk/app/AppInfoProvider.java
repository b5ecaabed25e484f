package com.tordenix.rum.android.sdk.app;

/**
 * Whether the app is in the foreground: null until the activity lifecycle first reports it.
 */
public final class AppInfoProvider {
    private static volatile Boolean inForeground;

    private AppInfoProvider() {
    }

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
    }

    public static Boolean getInForeground() {
        return inForeground;
    }

    public static Boolean isInForeground() {
        return inForeground;
    }
}
