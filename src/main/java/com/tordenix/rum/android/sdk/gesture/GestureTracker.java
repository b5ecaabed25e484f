/*
 * Intercepts touches by swapping each attached activity's window callback for a dynamic proxy. The
 * proxy feeds each dispatchTouchEvent to a GestureDetector and to a Touches listener, then
 * forwards the call to the original callback. Touches keeps the state of the current gesture from
 * its down event and turns taps, flings and finished scrolls into actions on the
 * CaptureActionPipeline. detach puts the original callback back.
 */
package com.tordenix.rum.android.sdk.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.util.ViewInfoExtractor;
import com.tordenix.rum.capture.action.CaptureActionPipeline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sees an activity's touches by wrapping its window callback: a tap on a clickable view is a
 * timed action, a fling or a scroll a gesture action on the view under the finger.
 */
public class GestureTracker {
    private final CaptureActionPipeline pipeline;
    /**
     * An entry marks the activity as attached, so a second attach returns early instead of
     * wrapping the proxy in another proxy. Weak keys let a finished activity be collected.
     */
    private final Map<Activity, Window.Callback> originals = new WeakHashMap<>();

    public GestureTracker(CaptureActionPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public synchronized void attach(Activity activity) {
        Window window = activity.getWindow();
        if (window == null || originals.containsKey(activity)) {
            return;
        }
        Window.Callback original = window.getCallback();
        originals.put(activity, original);
        Touches touches = new Touches(window);
        GestureDetector detector = new GestureDetector(activity, touches);
        // The proxy forwards every Window.Callback method to the original callback. Only
        // dispatchTouchEvent is also observed first.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchTouchEvent")) {
                        MotionEvent event = (MotionEvent) args[0];
                        // The detector runs before onTouch. On ACTION_UP a fling has therefore
                        // already set flung, and onTouch skips the scroll record.
                        detector.onTouchEvent(event);
                        touches.onTouch(event);
                    }
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // The original's own exception is rethrown unwrapped, so callers see the
                        // same exception they would without the proxy.
                        throw e.getCause();
                    }
                }));
    }

    public synchronized void detach(Activity activity) {
        Window.Callback original = originals.remove(activity);
        // Null when the activity was never attached or is already detached, in which case nothing
        // changes.
        if (original != null) {
            activity.getWindow().setCallback(original);
        }
    }

    private final class Touches extends GestureDetector.SimpleOnGestureListener {
        private final Window window;
        /**
         * Time and position of the last ACTION_DOWN. A tap is timed from these, and scrolls and
         * flings look up their view at the down point rather than where the finger left.
         */
        private long downNanos;
        private long downTimestamp;
        private float downX;
        private float downY;
        private boolean scrolled;
        private boolean flung;

        Touches(Window window) {
            this.window = window;
        }

        void onTouch(MotionEvent event) {
            // Each down resets the flags, so one gesture's scroll or fling never carries into the
            // next.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downNanos = Clock.nanoTime();
                downTimestamp = Clock.timestamp();
                downX = event.getRawX();
                downY = event.getRawY();
                scrolled = false;
                flung = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && scrolled && !flung) {
                // A scroll is recorded once, on lift, only when no fling ended it. The view need
                // not be clickable, and when no view is found the name is null.
                View target = find(window.getDecorView(), downX, downY, false);
                pipeline.recordGestureAction(name(target), "scroll", null);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Only a clickable view counts, so a tap on plain layout records nothing.
            View target = find(window.getDecorView(), event.getRawX(), event.getRawY(), true);
            if (target != null) {
                pipeline.recordTimedGestureAction(ViewInfoExtractor.getViewTarget(target), downTimestamp, downNanos,
                        Map.of("action.type", "click"));
            }
            // Each callback returns false and leaves the touch unconsumed; the proxy forwards the
            // event to the original either way.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
            scrolled = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent event, float velocityX, float velocityY) {
            flung = true;
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("action.velocity_x", velocityX);
            attrs.put("action.velocity_y", velocityY);
            pipeline.recordGestureAction(name(find(window.getDecorView(), downX, downY, false)), "fling", attrs);
            return false;
        }
    }

    private static String name(View view) {
        return view != null ? ViewInfoExtractor.getViewTarget(view) : null;
    }

    /** The deepest visible view at the screen point (x, y), clickable only if asked. */
    private static View find(View view, float x, float y, boolean clickable) {
        // Screen coordinates, to match getRawX and getRawY, which are also screen-based.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (view.getVisibility() != View.VISIBLE || x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, the order in which later children sit on top,
            // so the top view under the point wins. A deeper match also wins over its parent: a
            // clickable button inside a clickable card returns the button.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), x, y, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        // With clickable true, a non-clickable view gives null, and the search moves on to its
        // siblings and then to its parent.
        return !clickable || view.isClickable() ? view : null;
    }
}
