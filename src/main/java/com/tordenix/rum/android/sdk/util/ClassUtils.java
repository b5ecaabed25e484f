package com.tordenix.rum.android.sdk.util;

import android.app.Application;

import com.tordenix.rum.android.sdk.app.AppContextProvider;

/**
 * Finds the Application class that the manifest declares for the SDK's app.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /** The declared Application class, or null when the SDK has not started or it cannot be loaded. */
    public static Class<?> findClass() {
        Application application = AppContextProvider.getApplication();
        // className is null when the manifest declares no Application subclass, which also gives
        // null.
        String name = application != null ? application.getApplicationInfo().className : null;
        if (name == null) {
            return null;
        }
        try {
            // false: the class is loaded without running its static initializers.
            return Class.forName(name, false, application.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
