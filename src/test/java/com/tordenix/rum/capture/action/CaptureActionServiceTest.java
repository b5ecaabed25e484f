/*
 * Tests CaptureActionService end to end. Actions recorded through its static entry points, and
 * through touches on a tracked activity, reach the Collector with the current view and session.
 * Nothing is sent when the action collector is off, uninstalled or has no instance. Each test
 * starts the SDK through RumTestSupport and reads actions back through the actions method, which
 * polls the collector. Tracking wraps the window callback of each started activity and notes the
 * activity by identity hash. Both are undone when the activity is destroyed or tracking stops.
 */
package com.tordenix.rum.capture.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.view.ViewHolder;
import com.tordenix.rum.config.ConfigManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class CaptureActionServiceTest {
    /**
     * Each test sets this through startSdk. The null check in tearDown covers a test that failed
     * before startSdk returned.
     */
    private Collector collector;

    /**
     * A clickable 200 by 100 button fills the whole content, so touches at its screen position
     * land on it.
     */
    public static class ButtonActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            button = new Button(this);
            button.setText("Pay");
            button.setOnClickListener(v -> { });
            root.addView(button, new FrameLayout.LayoutParams(200, 100));
            setContentView(root);
        }
    }

    @After
    public void tearDown() {
        if (collector != null) {
            collector.close();
        }
    }

    /**
     * Collects action attributes and retries by recursion every 50 ms until count are found or
     * timeoutMs runs out, then returns what it has. That allows up to 100 retries for 5000 ms.
     */
    private List<JSONObject> actions(int count, long timeoutMs) throws Exception {
        List<JSONObject> actions = new ArrayList<>();
        for (JSONObject event : collector.events()) {
            if (event.getJSONObject("attributes").optString("event_type").equals("action")) {
                actions.add(event.getJSONObject("attributes"));
            }
        }
        if (actions.size() < count && timeoutMs > 0) {
            Thread.sleep(50);
            return actions(count, timeoutMs - 50);
        }
        return actions;
    }

    private static MotionEvent touch(long downTime, long time, int action, float x, float y) {
        return MotionEvent.obtain(downTime, time, action, x, y, 0);
    }

    @Test
    public void staticEntryPointsSendAClickSpanWithTheViewAndSession() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Pay");
        button.setPressed(true);
        RoboMenuItem item = new RoboMenuItem(7);
        item.setTitle("Settings");
        RadioGroup group = new RadioGroup(activity);
        group.setId(android.R.id.list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton("OK", null).create();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Set directly, so every action must carry this view id and name.
        ViewHolder.viewId = "Home_activity_1";
        ViewHolder.viewName = "Home";

        CaptureActionService.recordClickAction("tab_home");
        CaptureActionService.onViewClick(button);
        CaptureActionService.onViewTouch(button, touch(0, 0, MotionEvent.ACTION_UP, 1, 1));
        CaptureActionService.onViewTouch(button, touch(0, 0, MotionEvent.ACTION_DOWN, 1, 1));
        CaptureActionService.onMenuItemClick(item);
        CaptureActionService.onItemClick(new ListView(activity), button, 2);
        CaptureActionService.onChildClick(new ExpandableListView(activity), button, 0, 1);
        CaptureActionService.onDialogClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // A null dialog records nothing, as no action sits between "OK" and "list".
        CaptureActionService.onDialogClick((DialogInterface) null, DialogInterface.BUTTON_POSITIVE);
        CaptureActionService.onRadioCheckChanged(group, 1);
        button.setPressed(false);
        // The released button adds no action, as "list" is followed directly by "checkout".
        CaptureActionService.onViewClick(button);
        CaptureActionService.recordCustomAction("checkout", "custom");

        // Thirteen calls give nine actions. Of the three calls on the pressed button before the
        // menu item, two add a "Pay".
        List<JSONObject> actions = actions(9, 5000);
        List<String> names = new ArrayList<>();
        for (JSONObject action : actions) {
            names.add(action.getString("action.name"));
            assertEquals("Home_activity_1", action.getString("view.id"));
            assertEquals("Home", action.getString("view.name"));
            assertEquals(SdkRuntime.sessionId, action.getString("session.id"));
        }
        assertEquals(List.of("tab_home", "Pay", "Pay", "Settings", "Pay", "Pay", "OK", "list", "checkout"), names);
        // recordClickAction records a click, and recordCustomAction keeps the type it is given.
        assertEquals("click", actions.get(0).getString("action.type"));
        assertEquals("custom", actions.get(8).getString("action.type"));
    }

    @Test
    public void nothingIsSentWithoutAServiceAfterUninstallOrWithTheCollectorDisabled() throws Exception {
        // Starts with the action collector disabled. configCallback then switches it on and off
        // again in place.
        collector = RumTestSupport.startSdk(RumTestSupport.config("action"));
        CaptureActionService.recordClickAction("disabled");
        ConfigManager.configCallback(RumTestSupport.CONFIG, null, null);
        CaptureActionService.recordClickAction("enabled");
        ConfigManager.configCallback(RumTestSupport.config("action"), null, null);
        CaptureActionService.recordClickAction("uninstalled");
        // With no instance, the static entry points have nowhere to record.
        CaptureActionService.instance = null;
        CaptureActionService.recordCustomAction("none", "click");

        // The sleep gives any wrongly sent action time to arrive, since actions returns as soon as
        // it has one.
        Thread.sleep(300);
        List<JSONObject> actions = actions(1, 5000);
        assertEquals(1, actions.size());
        assertEquals("enabled", actions.get(0).getString("action.name"));
    }

    @Test
    public void onATrackedActivityTapsAreTimedAndFlingsAndScrollsAreGestures() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        ActivityController<ButtonActivity> controller = Robolectric.buildActivity(ButtonActivity.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        ButtonActivity activity = controller.get();
        CaptureActionService service = CaptureActionService.instance;
        // Starting the activity made the service track it by identity hash and put its own window
        // callback in front of the activity.
        assertTrue(service.trackedActivityHashes.contains(System.identityHashCode(activity)));
        assertNotSame(activity, activity.getWindow().getCallback());

        int[] at = new int[2];
        // Touches use screen coordinates 10 px inside the button, so the hit lands on it.
        activity.button.getLocationOnScreen(at);
        float x = at[0] + 10;
        float y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        // The clock moves 120 ms between down and up, so the tap's duration is at least 120 and
        // must stay below the 1000 ms gap to the next gesture.
        ShadowSystemClock.advanceBy(Duration.ofMillis(120));
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t + 120, MotionEvent.ACTION_UP, x, y));

        t += 1000;
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 4; i++) {
            // Four moves of 60 px each, 10 ms apart, then an up at 300 px after 50 ms. This is
            // expected as a fling named Pay, after the button under the down touch.
            activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + 60 * i));
        }
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y + 300));

        t += 1000;
        // A 60 px move, then 1 px of motion over the remaining time until the up at 4000 ms. This
        // is expected as a scroll.
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t + 100, MotionEvent.ACTION_MOVE, x, y + 60));
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t + 2000, MotionEvent.ACTION_MOVE, x, y + 61));
        activity.getWindow().getCallback().dispatchTouchEvent(touch(t, t + 4000, MotionEvent.ACTION_UP, x, y + 61));

        List<JSONObject> actions = actions(3, 5000);
        assertEquals(3, actions.size());
        assertEquals("click", actions.get(0).getString("action.type"));
        assertEquals("Pay", actions.get(0).getString("action.name"));
        long duration = actions.get(0).getLong("action.duration");
        assertTrue(duration >= 120 && duration < 1000);
        assertEquals("fling", actions.get(1).getString("action.type"));
        assertEquals("Pay", actions.get(1).getString("action.name"));
        assertEquals("scroll", actions.get(2).getString("action.type"));

        controller.pause().stop().destroy();
        // Destroying the activity puts its own callback back and drops its hash.
        assertSame(activity, activity.getWindow().getCallback());
        assertFalse(service.trackedActivityHashes.contains(System.identityHashCode(activity)));

        // After stopTracking, a newly started activity keeps its own window callback.
        service.stopTracking();
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(later, later.getWindow().getCallback());
    }
}
