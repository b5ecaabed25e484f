package com.tordenix.rum.android.sdk.util;

import android.app.Application;

/**
 * Whether an Application can be worked with: it is attached to its base context.
 */
public final class ApplicationChecker {

    private ApplicationChecker() {
    }

    /**
     * True only for a non-null Application whose base context is already attached.
     */
    public static boolean isValidApplication(Application application) {
        return application != null && application.getBaseContext() != null;
    }
}
