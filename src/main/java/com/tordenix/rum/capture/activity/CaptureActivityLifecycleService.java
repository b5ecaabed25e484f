/*
 * Tracks activities as views and the app's foreground and background state from Activity lifecycle
 * callbacks, which it registers on the Application only when installed and only if the options
 * context is an Application. Each activity instance maps to a view id built from its simple class
 * name and identity hash. The view is started after resume, posted through the decor view, and
 * ended on pause; create, start, resume, stop and destroy events are also forwarded to a
 * ViewTracker. A static count of started activities finds the first activity entering the
 * foreground and the last one leaving it. On each of those transitions the state goes to
 * AppInfoProvider, SharedPreferences and ViewReporter. A return more than a minute after going to
 * the background also resets the SDK runtime and refreshes the config.
 */
package com.tordenix.rum.capture.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.app.AppInfoProvider;
import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.view.ViewReporter;
import com.tordenix.rum.android.sdk.view.ViewTracker;
import com.tordenix.rum.config.ConfigManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity Lifecycle Capture Service
 *
 * <p>Captures Activity lifecycle events, opening and closing views for activities and reporting
 * the app's foreground and background transitions.
 */
public class CaptureActivityLifecycleService extends BaseCaptureService
        implements Application.ActivityLifecycleCallbacks {

    public static CaptureActivityLifecycleService instance;

    /**
     * Number of activities between onActivityStarted and a matching onActivityStopped; 1 right
     * after an increment means the app just entered the foreground, and 0 after a stop means no
     * started activity remains.
     */
    public static AtomicInteger foregroundCount = new AtomicInteger(0);
    /**
     * Activities counted in foregroundCount; a stop decrements the count only for an activity
     * found here.
     */
    public static List<Activity> startedActivities = new LinkedList<>();
    /**
     * Clock.elapsedNanos() value from the last move to the background; 0 means none yet, which
     * skips the config-reset check in onActivityStarted.
     */
    public static long lastBackgroundTime = 0;
    /**
     * 60 × 1,000,000,000 = 60,000,000,000 ns, compared against elapsed nanos since
     * lastBackgroundTime.
     */
    private static final long RESET_INTERVAL_NS = 60L * 1_000_000_000L; // 1 minute

    public final String logTag = "ActivityLifecycleIntegration";

    public final Application application;

    public boolean enabled;

    public final boolean applicationAvailable;

    public volatile boolean installed;

    public final ViewTracker viewTracker;

    /** Starts the view of an activity; posted to the decor view when the activity resumes. */
    public static void reportView(final String name, final String viewId) {
        ViewReporter.getInstance().startView(name, "activity", viewId);
    }

    public static CaptureActivityLifecycleService newInstance(
            Options options, TelemetryProvider telemetryProvider) {
        return new CaptureActivityLifecycleService(options, telemetryProvider);
    }

    /**
     * The application field is set only when the options context is itself an Application;
     * otherwise it stays null, and onInstall and onUninstall skip callback registration.
     */
    public CaptureActivityLifecycleService(
            Options options, TelemetryProvider telemetryProvider) {
        super(
                options,
                telemetryProvider,
                new CaptureActivityLifecyclePipeline(options, telemetryProvider));

        viewTracker = new ViewTracker();
        final Context context = options.getContext();

        if (context instanceof Application) {
            application = (Application) context;
            applicationAvailable = true;
        } else {
            application = null;
            applicationAvailable = false;
            LogUtils.warn(
                    logTag, "Context is not Application, activity lifecycle capture disabled");
        }
    }

    /**
     * Delivered only on API 29 and later; pre- and post-created build the same view id from the
     * same instance, so the tracker can pair the two calls.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void onActivityPreCreated(Activity activity, Bundle bundle) {
        String name = getActivityName(activity);
        String view = buildViewId(name, activity);
        viewTracker.onPreCreated(activity, view);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void onActivityPostCreated(Activity activity, Bundle bundle) {
        String name = getActivityName(activity);
        String view = buildViewId(name, activity);
        viewTracker.onPostCreated(activity, view);
    }

    /**
     * Below API 29 the pre/post-created callbacks are not delivered, so the view is registered
     * here without a start time.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // On API 29 and later, the pre/post-created callbacks have already handed this view to the
        // tracker, so registration here happens only on older versions, with 0 as the time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String activityName = getActivityName(activity);
            String viewName = buildViewId(activityName, activity);

            viewTracker.registerView(viewName, 0L);

            LogUtils.warn(
                    logTag,
                    "API < 29, cannot accurately measure onCreate time for: " + activityName);
        }
    }

    @Override
    public void onActivityPreStarted(Activity activity) {
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String activityName = getActivityName(activity);
        String viewName = buildViewId(activityName, activity);

        // Starting the view is deferred through the decor view's message queue instead of being
        // done inline; the lambda uses the name and id computed above.
        activity.getWindow()
                .getDecorView()
                .post(
                        () -> reportView(
                                activityName,
                                viewName));

        viewTracker.onResumed(activity);
    }

    /** Closes the view of the paused activity. */
    @Override
    public void onActivityPaused(Activity activity) {
        // Rebuilding the id from the same instance gives the same string used when the view was
        // started on resume, so endView closes that view.
        String activityName = getActivityName(activity);
        String viewName = buildViewId(activityName, activity);
        LogUtils.debug(logTag, "close view: %s ", viewName);
        ViewReporter.getInstance().endView(viewName);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // beginStart is called before the count changes; onStarted is called after any foreground
        // transition has been handled.
        viewTracker.beginStart();

        startedActivities.add(activity);
        foregroundCount.incrementAndGet();

        LogUtils.debug(
                logTag,
                "[onActivityStarted] foregroundCount = " + foregroundCount);

        // Example: A starts (count 1, foreground reported); B starts on top (2, nothing reported);
        // A stops (1); B stops (0, background reported).
        if (1 == foregroundCount.get()) {
            // Set foreground state only for the first activity entering foreground
            AppInfoProvider.setInForeground(true);
            persistForegroundState(true);

            // Example: background at t; foreground again at t + 90 s gives 90e9 > 60e9 ns, so
            // runtime reset and config update run; at t + 30 s they do not.
            if (lastBackgroundTime > 0
                    && (Clock.elapsedNanos() - lastBackgroundTime) > RESET_INTERVAL_NS) {
                LogUtils.info(logTag, "[CaptureActivityLifecycleService] config reset");
                SdkRuntime.reset();
                ConfigManager.getInstance().updateConfig();
            }

            // Send foreground event
            ViewReporter.getInstance().reportAppState("foreground");
        }
        viewTracker.onStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean removed = false;

        // Only an activity recorded by onActivityStarted is removed and decremented, so its stop
        // matches its start.
        if (startedActivities.contains(activity)) {
            startedActivities.remove(activity);
            foregroundCount.decrementAndGet();
            removed = true;
        }

        LogUtils.debug(
                logTag,
                "[onActivityStopped] foregroundCount = " + foregroundCount);

        // This check uses the count after this callback, so it runs even when the stopped activity
        // was not in the list.
        if (0 == foregroundCount.get()) {
            // Last started activity left: mark background and remember when it happened.
            AppInfoProvider.setInForeground(false);
            persistForegroundState(false);
            lastBackgroundTime = Clock.elapsedNanos();
            ViewReporter.getInstance().reportAppState("background");
        }

        // The tracker hears about a stop only when this call actually removed a counted activity.
        if (removed) {
            viewTracker.onStopped();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not used
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Not used
    }

    /**
     * The platform delivers this callback only on API 29 and later.
     */
    @Override
    public void onActivityPostDestroyed(Activity activity) {
        viewTracker.onDestroyed(activity);
    }

    @Override
    public String captureName() {
        return "activity";
    }

    @Override
    public String captureType() {
        return "view";
    }

    @Override
    public void onInstall(CollectorConfig config) {
        LogUtils.verbose(logTag, "[CaptureActivityLifecycleService] start install");
        // installed is cleared first, so a throwing registration leaves it false; isEnabled
        // reports this flag.
        installed = false;
        if (applicationAvailable && application != null) {
            try {
                application.registerActivityLifecycleCallbacks(
                        this);
                installed = true;
            } catch (Throwable e) {
                installed = false;
                LogUtils.warn(logTag, "registerActivityLifecycleCallbacks failed: %s", e.getMessage());
                return;
            }
            LogUtils.verbose(logTag, "[CaptureActivityLifecycleService] end install");
            return;
        }
        LogUtils.warn(
                logTag,
                "[CaptureActivityLifecycleService] skip install because application context is invalid");
    }

    @Override
    public void onUninstall(CollectorConfig config) {
        LogUtils.verbose(logTag, "[CaptureActivityLifecycleService] start uninstall");
        if (applicationAvailable && application != null) {
            try {
                // Unregistering happens only when registration succeeded earlier.
                if (installed) {
                    application.unregisterActivityLifecycleCallbacks(
                            this);
                }
            } catch (Throwable e) {
                LogUtils.warn(
                        logTag,
                        "unregisterActivityLifecycleCallbacks failed: %s",
                        e.getMessage());
            } finally {
                // Cleared in finally, so the service reads as disabled even if unregistering
                // threw.
                installed = false;
            }
            LogUtils.verbose(logTag, "[CaptureActivityLifecycleService] end uninstall");
            return;
        }
        installed = false;
        LogUtils.warn(
                logTag,
                "[CaptureActivityLifecycleService] skip uninstall because application context is invalid");
    }

    @Override
    public boolean isEnabled(CollectorConfig config) {
        // The config argument is ignored; enabled means registration succeeded.
        return installed;
    }

    public final String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * The identity hash separates two live instances of the same class, e.g.
     * "MainActivity_activity_12345" and "MainActivity_activity_67890".
     */
    public static String buildViewId(String activityName, Activity activity) {
        return activityName + "_activity_" + System.identityHashCode(activity);
    }

    public final void persistForegroundState(boolean inForeground) {
        try {
            // Prefix and context come from the global OptionsHolder; the file name is the prefix
            // plus "_rum", the same name the ANR service builds from its own options.
            String instanceName = Options.OptionsHolder.getInstance().getPrefix();
            Context context = Options.OptionsHolder.getInstance().getContext();
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(instanceName + "_rum", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // apply() queues the write asynchronously, so a lifecycle callback on the main
                // thread does not wait for disk.
                sharedPreferences.edit().putBoolean("app.in_foreground", inForeground).apply();
            }
        } catch (Throwable throwable) {
            // Persist failures are logged and swallowed, so foreground tracking goes on without
            // the stored flag.
            LogUtils.warn(logTag, "Error persisting foreground state: %s", throwable.getMessage());
        }
    }
}
