package com.tordenix.rum.android.sdk.view;

/**
 * The current view: the one ViewReporter started last, and whether it was sampled.
 */
public final class ViewHolder {
    /**
     * Volatile so readers on other threads see the latest started view.
     */
    public static volatile String viewId;
    public static volatile String viewName;
    /**
     * True until a view is started, so events before the first view count as sampled.
     */
    public static volatile boolean viewSampled = true;

    private ViewHolder() {
    }

    public static String currentViewId() {
        return viewId;
    }

    public static String currentViewName() {
        return viewName;
    }
}
