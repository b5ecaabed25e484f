/*
 * Drives Robolectric activities, and fragment callbacks, through the SDK that RumTestSupport
 * starts, and checks the events the stub Collector receives. Those events are view start and end
 * records keyed by class name and identity hash, foreground and background app state, cold and hot
 * launch durations, session renewal after a long background, and per-instance fragment views.
 * ShadowSystemClock moves time so that durations are exact. The main looper is idled wherever
 * posted work has to run before an assertion.
 */
package com.tordenix.rum.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.view.ViewTracker;
import com.tordenix.rum.capture.fragment.androidx.CaptureFragmentAndroidX;
import com.tordenix.rum.capture.fragment.support.CaptureFragmentSupport;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Collector;
import stubs.ShadowConfigManager;
import U.a_2;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityLifecycleServiceTest {
    /**
     * Assigned by each test from startSdk and closed in tearDown, so the SDK from one test does
     * not keep feeding events into the next.
     */
    private Collector collector;

    public static class HomeActivity extends Activity {
    }

    /**
     * Its getActivity returns whatever the test puts in the activity field. This lets the fragment
     * capture callbacks read a host activity without a fragment manager or a real attach.
     */
    public static class ListFragment extends a_2 {
        Activity activity;

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * Replaces each event in the caller's list, in place, with its "attributes" object and returns
     * that same list, so the full events are no longer reachable through it.
     */
    private static List<JSONObject> attributes(List<JSONObject> events) throws Exception {
        for (int i = 0; i < events.size(); i++) {
            events.set(i, events.get(i).getJSONObject("attributes"));
        }
        return events;
    }

    /**
     * Runs the tasks queued on Robolectric's paused main looper, which otherwise stay pending
     * until the test idles it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeStartsTheViewPauseEndsItAndForegroundIsReported() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        // The expected id is the simple class name, "_activity_" and the instance's identity hash,
        // so two HomeActivity instances get different ids.
        String id = "HomeActivity_activity_" + System.identityHashCode(controller.get());
        JSONObject start = attributes(collector.await("view", 1, 5000)).get(0);
        assertEquals(id, start.getString("view.id"));
        assertEquals("HomeActivity", start.getString("view.name"));
        assertEquals("foreground", attributes(collector.await("app.state", 1, 5000)).get(0).getString("application.state"));
        Options options = Options.OptionsHolder.getInstance();
        assertEquals(Boolean.TRUE, options.getAppInForeground());

        // Pausing and stopping the only activity ends its view and moves the app to the
        // background.
        controller.pause().stop();
        JSONObject end = attributes(collector.await("view", 2, 5000)).get(1);
        assertEquals("end", end.getString("view.phase"));
        assertEquals(id, end.getString("view.id"));
        // The clock is not advanced between resume and pause, so only a non-negative time spent
        // can be asserted.
        assertTrue(end.getLong("view.time_spent") >= 0);
        assertEquals("background", attributes(collector.await("app.state", 2, 5000)).get(1).getString("application.state"));
        assertEquals(Boolean.FALSE, options.getAppInForeground());
    }

    @Test
    public void aLongBackgroundStartsANewSessionAndRefreshesTheConfigAndAShortOneDoesNot() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The session id and the last config fetch thread are taken before any background period,
        // so that both waits below can be compared against them.
        String session = SdkRuntime.sessionId;
        Thread fetch = ShadowConfigManager.lastFetch;

        controller.pause().stop();
        // The two gaps bracket the rule: a 30 s background keeps the session and the fetch thread,
        // while the 61 s one below replaces both.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.restart().resume();
        assertEquals(session, SdkRuntime.sessionId);
        assertSame(fetch, ShadowConfigManager.lastFetch);

        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        controller.restart().resume();
        // Lets main-looper work posted by the resume run before the session is compared.
        idle();
        assertNotEquals(session, SdkRuntime.sessionId);
        assertNotSame(fetch, ShadowConfigManager.lastFetch);
        // Waits for the new fetch thread, so that it does not outlive the test and run while
        // tearDown closes the collector.
        ShadowConfigManager.lastFetch.join(5000);
    }

    @Test
    public void theFirstResumeReportsTheColdLaunchOnceAndAReturnAHotLaunch() throws Exception {
        // coldLaunchDone is a static flag that survives between tests in one JVM, so it is reset
        // by reflection or an earlier test would suppress this cold launch.
        java.lang.reflect.Field cold = ViewTracker.class.getDeclaredField("coldLaunchDone");
        cold.setAccessible(true);
        cold.set(null, false);
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        // These 40 ms between SDK start and the first activity's setup become the asserted cold
        // launch duration of 40.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // A second activity that stays resumed keeps the app in the foreground while the first one
        // is stopped and restarted.
        ActivityController<HomeActivity> other = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause().stop().restart().resume();
        idle();

        List<JSONObject> launches = attributes(collector.await("app.start", 1, 5000));
        assertEquals("cold_launch", launches.get(0).getString("application.state"));
        assertEquals(40, launches.get(0).getLong("application.duration"));
        // The second activity and the return from the background: no new cold launch, no hot one
        // (the other activity stayed in the foreground).
        Thread.sleep(300);
        // The await uses a timeout of 0 after a 300 ms sleep, so it counts what has arrived
        // instead of waiting for more.
        assertEquals(1, collector.await("app.start", 1, 0).size());

        // Both activities are stopped, so the app is in the background. The 25 ms advanced between
        // restart and resume becomes the hot launch duration.
        other.pause().stop();
        controller.pause().stop();
        controller.restart();
        ShadowSystemClock.advanceBy(Duration.ofMillis(25));
        controller.resume();
        idle();
        launches = attributes(collector.await("app.start", 2, 5000));
        assertEquals("hot_launch", launches.get(1).getString("application.state"));
        assertEquals(25, launches.get(1).getLong("application.duration"));
    }

    @Test
    public void fragmentResumeAndPauseStartAndEndAViewPerInstance() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        // Two instances share one host activity, so their view ids differ only by the fragment's
        // identity hash.
        ListFragment first = new ListFragment();
        first.activity = Robolectric.buildActivity(HomeActivity.class).get();
        ListFragment second = new ListFragment();
        second.activity = first.activity;
        // One fragment goes through the AndroidX callback and one through the support callback.
        // The null first argument shows that neither callback needs the manager here.
        CaptureFragmentAndroidX androidX = new CaptureFragmentAndroidX();
        CaptureFragmentSupport support = new CaptureFragmentSupport();

        androidX.onFragmentResumed(null, first);
        support.onFragmentResumed(null, second);
        androidX.onFragmentPaused(null, first);
        support.onFragmentPaused(null, second);

        // The four view events come in call order: start first, start second, end first, end
        // second. The name joins the host activity and the fragment class.
        List<JSONObject> views = attributes(collector.await("view", 4, 5000));
        String firstKey = "HomeActivity_ListFragment_fragment_" + System.identityHashCode(first);
        String secondKey = "HomeActivity_ListFragment_fragment_" + System.identityHashCode(second);
        assertEquals(firstKey, views.get(0).getString("view.id"));
        assertEquals("HomeActivity_ListFragment", views.get(0).getString("view.name"));
        assertEquals("fragment", views.get(0).getString("view.type"));
        assertEquals(secondKey, views.get(1).getString("view.id"));
        assertEquals(firstKey, views.get(2).getString("view.id"));
        assertEquals("end", views.get(3).getString("view.phase"));
        assertEquals(secondKey, views.get(3).getString("view.id"));
    }

    @Test
    public void aDisabledCollectorLeavesTheServiceOutUntilAConfigEnablesIt() throws Exception {
        // With this config no view event arrives from an activity, so the activity capture starts
        // out off.
        collector = RumTestSupport.startSdk(RumTestSupport.config("activity"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        Thread.sleep(300);
        assertTrue(collector.await("view", 1, 0).isEmpty());

        // The full config switches capture on, so the next activity produces the first view event.
        com.tordenix.rum.config.ConfigManager.configCallback(RumTestSupport.CONFIG, null, null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        assertEquals(1, collector.await("view", 1, 5000).size());

        // Switching back off means a third activity adds no view event. startedActivities still
        // holds entries, so switching off does not empty it.
        com.tordenix.rum.config.ConfigManager.configCallback(RumTestSupport.config("activity"), null, null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        Thread.sleep(300);
        assertEquals(1, collector.await("view", 1, 0).size());
        assertFalse(CaptureActivityLifecycleService.startedActivities.isEmpty());
    }
}
