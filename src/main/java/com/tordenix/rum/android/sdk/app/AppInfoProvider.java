package com.tordenix.rum.android.sdk.app;

import android.content.Context;

import com.tordenix.rum.android.sdk.context.ContextHelper;

/**
 * Whether the app is in the foreground (null until the activity lifecycle first reports it), and
 * the service and instance that trace headers name: the app's package and this device.
 */
public final class AppInfoProvider {
    /**
     * Boxed so that "not reported yet" (null) differs from background (false).
     */
    private static volatile Boolean inForeground;

    private AppInfoProvider() {
    }

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
    }

    public static Boolean getInForeground() {
        return inForeground;
    }

    /**
     * Same as getInForeground; unboxing the null it returns before the first report throws.
     */
    public static Boolean isInForeground() {
        return inForeground;
    }

    public static String getServiceName(Context context) {
        return context != null ? context.getPackageName() : null;
    }

    public static String getServiceInstance(Context context) {
        // Needs the SDK's options, since ContextHelper reads their prefix.
        return context != null ? ContextHelper.getInstance(context).getDeviceInfo().getDeviceId() : null;
    }
}
