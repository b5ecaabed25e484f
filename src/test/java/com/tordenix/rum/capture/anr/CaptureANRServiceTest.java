/*
 * Exercises ANR capture: a heartbeat check finds a stalled main thread while the process error
 * state reports NOT_RESPONDING, and stores an AnrInfo under "localAnr". The next SDK start reports
 * it as an "ANR" event with the view and session from the time of the stall, then removes the
 * entry. The tests also cover the SIGQUIT path, dropping an unsampled ANR, switching the service
 * off by config, and a native library that fails to load. tearDown restores the static fake error
 * list, view sampling flag and library loader that the tests change.
 */
package com.tordenix.rum.capture.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.view.ViewHolder;
import com.tordenix.rum.config.ConfigManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Collector;
import stubs.ShadowProcessErrorState;

@RunWith(RobolectricTestRunner.class)
public class CaptureANRServiceTest {
    private Collector collector;

    @After
    public void tearDown() {
        collector.close();
        ShadowProcessErrorState.errors = null;
        ViewHolder.viewSampled = true;
        CaptureANRService.resetLibraryLoader();
    }

    /**
     * The preferences file in which the SDK leaves a pending ANR; the tests read it to see whether
     * one is stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app1_rum", Context.MODE_PRIVATE);
    }

    @Test
    public void aStalledMainThreadWhileNotRespondingIsKeptAndReportedOnTheNextInstall() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        CaptureANRService service = CaptureANRService.getInstance();
        assertTrue(service.active);
        // A fake error entry for this process with the NOT_RESPONDING condition, handed out
        // through ShadowProcessErrorState.
        ActivityManager.ProcessErrorStateInfo error = new ActivityManager.ProcessErrorStateInfo();
        error.pid = Process.myPid();
        error.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        ShadowProcessErrorState.errors = List.of(error);
        ViewHolder.viewId = "Feed_activity_1";
        String session = SdkRuntime.sessionId;

        service.lastHeartbeat.set(SystemClock.elapsedRealtime());
        // A heartbeat that has just been set counts as fresh, so the check stores nothing.
        service.checkHeartbeat();
        assertFalse(prefs().contains("localAnr"));
        // A heartbeat 6000 ms old counts as stalled. The check runs on another thread, as a
        // watchdog would, so the main thread's stack is captured while it waits in join.
        service.lastHeartbeat.set(SystemClock.elapsedRealtime() - 6000);
        Thread watchdog = new Thread(service::checkHeartbeat);
        watchdog.start();
        watchdog.join();
        AnrInfo anr = AnrInfo.fromJson(prefs().getString("localAnr", null));
        String main = android.os.Looper.getMainLooper().getThread().getName();
        // The thread dump begins with the quoted name of the main thread. The memory section
        // contains the "Total PSS" line.
        assertTrue(anr.threads.startsWith("\"" + main + "\""));
        assertTrue(anr.memoryInfo.contains("Total PSS"));

        // Clearing the fake errors and starting the SDK again stands for the next launch, which
        // sends the stored ANR.
        ShadowProcessErrorState.errors = null;
        collector.close();
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        JSONObject reported = collector.await("ANR", 1, 5000).get(0).getJSONObject("attributes");
        assertEquals("Feed_activity_1", reported.getString("view.id"));
        assertEquals(session, reported.getString("session.id"));
        assertEquals("anr", reported.getString("exception.type"));
        assertTrue(reported.getString("exception.caused_by").startsWith("sleeping on " + main));
        assertFalse(prefs().contains("localAnr"));
    }

    @Test
    public void aSigQuitCollectsAnUnsampledAnrIsDroppedAtTheNextInstallAndUninstallEndsTheHeartbeat() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        // With view sampling off, the SIGQUIT path still stores the ANR, but the next start
        // discards it unreported.
        ViewHolder.viewSampled = false;
        CaptureANRService.onSigQuitReceived();
        assertTrue(prefs().contains("localAnr"));

        collector.close();
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        assertFalse(prefs().contains("localAnr"));
        Thread.sleep(300);
        assertTrue(collector.await("ANR", 1, 0).isEmpty());

        CaptureANRService service = CaptureANRService.getInstance();
        // This config turns the ANR service off. After the heartbeat is zeroed, 3 s of looper time
        // pass with no update, so no heartbeat is posted any longer.
        ConfigManager.configCallback(RumTestSupport.config("anr"), null, null);
        assertFalse(service.active);
        service.lastHeartbeat.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, service.lastHeartbeat.get());
    }

    @Test
    public void aMissingNativeLibraryLeavesTheServiceInactive() throws Exception {
        // Clearing the loaded flag makes the SDK call the loader again, and this loader throws
        // UnsatisfiedLinkError for any name.
        CaptureANRService.resetLibraryLoaded();
        CaptureANRService.setLibraryLoader(name -> {
            throw new UnsatisfiedLinkError(name);
        });
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        assertFalse(CaptureANRService.getInstance().active);
    }
}
