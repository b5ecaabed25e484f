/*
 * Keeps one static application Context and checks whether the app holds the INTERNET permission.
 * setContext stores the application context of what it is given. getContext falls back to
 * AppContextProvider when nothing has been stored.
 */
package com.tordenix.rum.producer.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tordenix.rum.android.sdk.app.AppContextProvider;

public final class Utils {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private Utils() {
    }

    public static boolean checkInternetPermission(Context context) {
        if (context == null) {
            return false;
        }
        int perm = context
                .getPackageManager()
                .checkPermission(
                        Manifest.permission.INTERNET,
                        context.getPackageName());
        // A null context counts as not granted; otherwise the PackageManager result must equal
        // PERMISSION_GRANTED.
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    public static Context getContext() {
        if (context == null) {
            // Lazily filled from AppContextProvider when setContext was never called or was given null.
            context = AppContextProvider.getApplication();
        }
        return context;
    }

    public static void setContext(Context ctx) {
        // Only the application context is stored, so the static field does not hold on to a passed
        // Activity.
        Utils.context = ctx != null ? ctx.getApplicationContext() : null;
    }


}
