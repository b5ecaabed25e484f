/*
 * Captures user actions on Android: one static instance receives calls from static hooks for view
 * touches and clicks, menu, radio, dialog and list clicks, and, while the service is enabled,
 * turns each into a "click" action recorded through the action pipeline. It also follows activity
 * lifecycles: once startTracking registers it with the Application, created and resumed activities
 * are attached to a gesture tracker by a task posted to their decor view, and destroyed ones are
 * detached. The identity hashes in trackedActivityHashes are shared state that keep each live
 * activity attached only once. stopTracking clears the tracker, the hashes and the Application,
 * and onUninstall also nulls the static instance.
 */
package com.tordenix.rum.capture.action;

import util.AttributeMap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.util.ViewInfoExtractor;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.gesture.GestureTracker;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.view.ViewHolder;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CaptureActionService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "CaptureActionService";

    /**
     * Every static on* entry point reads this, and so does the pipeline's isCaptureEnabled. It is
     * set by the constructor and onInstall and nulled by onUninstall, so hooks that fire outside
     * that window return without recording anything.
     */
    public static CaptureActionService instance;

    public final CaptureActionPipeline pipeline;

    public GestureTracker gestureTracker;
    public Application application;
    /**
     * Stores System.identityHashCode values rather than activities, so this list keeps no Activity
     * reference; contains and remove scan it element by element.
     */
    public final List<Integer> trackedActivityHashes = new LinkedList<>();

    public CaptureActionService(Options options, TelemetryProvider provider, ICapturePipeline<?> pipeline) {
        super(options, provider, pipeline);
        // The pipeline must be a CaptureActionPipeline or this cast throws ClassCastException;
        // create() always passes one.
        this.pipeline = (CaptureActionPipeline) pipeline;
        instance = this;
    }

    /**
     * Building the service also sets the static instance as a side effect of the constructor.
     */
    public static CaptureActionService create(Options options, TelemetryProvider provider) {
        CaptureActionPipeline pipeline = new CaptureActionPipeline(options, provider);
        return new CaptureActionService(options, provider, pipeline);
    }

    @Override
    public String captureName() {
        return "action";
    }

    @Override
    public String captureType() {
        return "action";
    }

    /**
     * Must run before any activity can be attached. If the options context is not the Application
     * it returns early and leaves gestureTracker null, so every later trackActivity call returns
     * without doing anything.
     */
    public final void startTracking() {
        Context context = options.getContext();
        if (!(context instanceof Application)) {
            LogUtils.warn(TAG, "Context is not Application, gesture tracking disabled");
            return;
        }

        application = (Application)context;
        // The tracker gets the same pipeline, so gestures it detects are recorded alongside the
        // click actions sent from this class.
        gestureTracker = new GestureTracker(pipeline);

        // Register activity lifecycle callbacks
        application.registerActivityLifecycleCallbacks(this);
        LogUtils.info(TAG, "Gesture tracking initialized, registered activity lifecycle callbacks");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created and resumed both lead to trackActivity; the hash checks there and in
        // registerActivity keep repeated calls for one activity to a single attachment.
        trackActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume also catches activities that were created before startTracking registered these
        // callbacks, since they never delivered onActivityCreated here.
        trackActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is read once, so the null check and the detach call use the same tracker.
        GestureTracker tracker = gestureTracker;
        if (tracker != null) {
            tracker.detach(activity);
        }
        int hash = System.identityHashCode(activity);
        // Casting to Integer selects List.remove(Object), which removes the matching hash; without
        // the cast, remove(int) would treat the hash as an index.
        trackedActivityHashes.remove((Integer) hash);
        LogUtils.debug(TAG, "Gesture tracking stopped for Activity: %s (hash: %d)",
                activity.getClass().getSimpleName(), hash);
    }

    @Override
    public void onInstall(CollectorConfig config) {
        // Reinstalling restores the static handle after an earlier onUninstall nulled it.
        instance = this;
    }

    @Override
    public void onUninstall(CollectorConfig config) {
        // Tracking is torn down first, while the callbacks are still registered with the
        // Application.
        stopTracking();
        instance = null;
    }

    public final void stopTracking() {
        Application app = application;
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(this);
            LogUtils.info(TAG, "Gesture tracking cleanup, unregistered activity lifecycle callbacks");
        }

        gestureTracker = null;
        // With the hashes cleared, activities that are still alive are attached again if tracking
        // restarts and they are later created or resumed.
        trackedActivityHashes.clear();
        application = null;
    }

    public final void recordClick(String target) {
        if (!isEnabled()) {
            return;
        }

        // For example, recordClickAction("checkout") reaches this line and the pipeline sends a
        // span named "checkout" with action.type "click".
        pipeline.recordAction(target, "click");
    }

    public CaptureActionPipeline getPipeline() {
        return pipeline;
    }

    public static CaptureActionService getInstance() {
        return instance;
    }

    public static void recordClickAction(String target) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordClick(target);
    }

    public static void onViewTouch(View view, MotionEvent event) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordViewTouch(view, event);
    }

    public static void onMenuItemClick(MenuItem item) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordMenuClick(item);
    }

    public static void onViewClick(View view) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordViewClick(view);
    }

    public static void onRadioCheckChanged(RadioGroup group, int checkedId) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordRadioClick(group, checkedId);
    }

    public static void onDialogClick(DialogInterface dialog, int which) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordDialogClick(dialog, which);
    }

    public static void onItemClick(AdapterView<?> parent, View view, int position) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordItemClick(parent, view, position);
    }

    public static void onChildClick(ExpandableListView parent, View view, int groupPosition, int position) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        service.recordChildClick(parent, view, groupPosition, position);
    }

    /**
     * Static, so the task posted from trackActivity can call it; it only forwards to the private
     * registerActivity.
     */
    public static void startActivityTracking(CaptureActionService service, Activity activity, int hash) {
        service.registerActivity(activity, hash);
    }

    private void registerActivity(Activity activity, int hash) {
        GestureTracker tracker = gestureTracker;
        // The tracker is read into a local because stopTracking may clear the field between
        // posting and running this task; a cleared tracker drops the attachment. An activity that
        // an earlier posted task already tracks is not added again.
        if (tracker == null || trackedActivityHashes.contains(hash)) {
            return;
        }

        tracker.attach(activity);
        trackedActivityHashes.add(hash);
        LogUtils.debug(TAG, "Gesture tracking started for Activity: %s (hash: %d)",
                activity.getClass().getSimpleName(), hash);
    }

    public final void trackActivity(Activity activity) {
        // gestureTracker is null when startTracking has not run, when the context was not the
        // Application, or after stopTracking.
        if (activity == null || gestureTracker == null) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        // The identity hash is used, so an activity class that overrides hashCode does not change
        // which entry it matches.
        int hash = System.identityHashCode(activity);
        if (trackedActivityHashes.contains(hash)) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        // Attachment is deferred to the decor view's message queue, so the hash is recorded only
        // when the posted task runs. Callbacks that arrive before then, such as onActivityResumed
        // right after onActivityCreated, pass the contains check and post again; registerActivity
        // then attaches and adds the hash only for the first posted task.
        decorView.post(() -> startActivityTracking(this, activity, hash));
    }

    public final void recordMenuClick(MenuItem item) {
        if (!isEnabled() || item == null) {
            return;
        }

        pipeline.recordAction(ViewInfoExtractor.getMenuItemTarget(item), "click");
    }

    public final void recordViewTouch(View view, MotionEvent event) {
        if (!isEnabled() || view == null) {
            return;
        }

        // Only the ACTION_UP of a touch is recorded, so a single tap produces one action instead
        // of one per down, move and up event.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }

        // A touch that ends while the view does not report itself pressed is dropped.
        if (!view.isPressed()) {
            return;
        }

        pipeline.recordAction(ViewInfoExtractor.getViewTarget(view), "click");
    }

    public final void recordViewClick(View view) {
        if (!isEnabled() || view == null) {
            return;
        }

        // Clicks that arrive while the view is not in the pressed state are skipped.
        if (!view.isPressed()) {
            return;
        }

        pipeline.recordAction(ViewInfoExtractor.getViewTarget(view), "click");
    }

    public final void recordRadioClick(RadioGroup group, int id) {
        if (!isEnabled() || group == null) {
            return;
        }

        // The target comes from the RadioGroup itself; checkedId plays no part in it.
        pipeline.recordAction(ViewInfoExtractor.getViewTarget(group), "click");
    }

    public final void recordDialogClick(DialogInterface dialog, int which) {
        if (!isEnabled()) {
            return;
        }

        // A DialogInterface that is not a Dialog is ignored, because getDialogTarget needs a
        // Dialog.
        if (!(dialog instanceof Dialog)) {
            return;
        }

        pipeline.recordAction(ViewInfoExtractor.getDialogTarget((Dialog) dialog, which), "click");
    }

    public final void recordItemClick(AdapterView<?> parent, View view, int position) {
        if (!isEnabled() || view == null) {
            return;
        }

        // The target is taken from the clicked row view; parent and position do not affect it.
        pipeline.recordAction(ViewInfoExtractor.getViewTarget(view), "click");
    }

    public final void recordChildClick(ExpandableListView parent, View view, int groupPosition, int position) {
        if (!isEnabled() || view == null) {
            return;
        }

        // Same as an item click: only the child view decides the target, and both positions are
        // left out.
        pipeline.recordAction(ViewInfoExtractor.getViewTarget(view), "click");
    }


    public static void recordCustomAction(String target, String type) {
        CaptureActionService service = instance;
        if (service == null) {
            return;
        }

        // Custom actions skip the pipeline and build their span in startActionSpan, passing
        // isCustom as false and no extra attributes.
        service.startActionSpan(target, type, false, null);
    }

    public final void startActionSpan(String target, String type, boolean isCustom, HashMap<String, Object> attrs) {
        if (!isEnabled()) {
            return;
        }

        // The view and session are read when the span is sent, so the action belongs to whichever
        // view ViewHolder holds at that moment; the view name comes from the viewName field rather
        // than currentViewName().
        String viewId = ViewHolder.currentViewId();
        String viewName = ViewHolder.viewName;
        String sessionId = SdkRuntime.sessionId;
        LogUtils.debug(TAG, "Start action span, view id: %s, view name: %s, session id: %s",
                viewId, viewName, sessionId);

        AbstractMap<String, Object> actionAttrs = new AttributeMap(0);
        actionAttrs.put("timestamp", Clock.timestamp());
        actionAttrs.put("session.id", sessionId);
        actionAttrs.put("view.id", viewId);
        actionAttrs.put("view.name", viewName);
        actionAttrs.put("action.type", type);
        actionAttrs.put("action.name", target);
        actionAttrs.put("action.is_custom", false);
        actionAttrs.put("event_type", "action");

        // The span is named after the target, so the same string appears as both the span name and
        // action.name.
        TelemetryProvider.sendSpan(target, actionAttrs);
    }
}
