package com.tordenix.rum.android.sdk.app;

import android.app.Application;
import android.content.Context;

import com.tordenix.rum.android.sdk.options.Options;

/**
 * The Application that the SDK was started with, or null before it starts.
 */
public final class AppContextProvider {

    private AppContextProvider() {
    }

    public static Application getApplication() {
        Options options = Options.OptionsHolder.getInstance();
        Context context = options != null ? options.getContext() : null;
        // The options keep context.getApplicationContext(); a context that is not an Application
        // gives null.
        return context instanceof Application ? (Application) context : null;
    }
}
