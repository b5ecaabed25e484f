/*
 * Checks the uncaught-exception pipeline the SDK installs. A sampled crash is stored under
 * "localJavaCrash" and passed to the handler that was the default before the SDK started, and that
 * handler is the default again afterwards. On the next start the crash is reported once as
 * "JavaCrash", with the view and session current when it happened, and then removed. An unsampled
 * crash is only passed on. A crash raised from inside the handling is not forwarded, and one from
 * another thread meanwhile goes straight to the original handler.
 */
package com.tordenix.rum.capture.javacrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.android.sdk.crash.CrashSampling;
import com.tordenix.rum.android.sdk.crash.JavaCrashData;
import com.tordenix.rum.android.sdk.pipeline.SamplingPolicy;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.view.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class CaptureJavaCrashPipelineTest {
    /**
     * Messages received by the original handler. It is synchronized because crash threads append
     * to it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private Collector collector;

    @After
    public void tearDown() {
        collector.close();
        // Clears the process-wide default handler so the next test does not inherit this one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app1_rum", Context.MODE_PRIVATE);
    }

    /**
     * Throws on a new thread named "worker-" plus the message. join returns only after the
     * uncaught handling on that thread has finished.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker-" + message);
        thread.start();
        thread.join();
    }

    @Test
    public void aSampledCrashIsSavedPassedOnAndReportedOnceByTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler original = (t, e) -> seen.add(e.getMessage());
        Thread.setDefaultUncaughtExceptionHandler(original);
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        ViewHolder.viewId = "Cart_activity_1";
        String session = SdkRuntime.sessionId;

        crash("boom");
        assertEquals(List.of("boom"), seen);
        // Once the crash is handled, the default handler is the original instance again.
        assertSame(original, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(prefs().contains("localJavaCrash"));

        // Changing the view after the crash shows that the report carries the view stored at crash
        // time.
        ViewHolder.viewId = "Home_activity_2";
        collector.close();
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        JSONObject crash = collector.await("JavaCrash", 1, 5000).get(0).getJSONObject("attributes");
        assertEquals("Cart_activity_1", crash.getString("view.id"));
        assertEquals(session, crash.getString("session.id"));
        assertEquals("java.lang.IllegalStateException", crash.getString("exception.name"));
        assertEquals("boom", crash.getString("exception.message"));
        assertEquals("worker-boom", crash.getString("thread.name"));
        assertTrue(crash.getString("exception.stack").contains("IllegalStateException: boom"));
        assertFalse(prefs().contains("localJavaCrash"));

        // The main thread has no handler of its own: its crash goes once to the original default handler.
        Thread main = Thread.currentThread();
        // After the restart the SDK handler is in place again, so this crash is stored as well,
        // under the main thread's name.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("main"));
        assertEquals(List.of("boom", "main"), seen);
        assertEquals(main.getName(), JavaCrashData.fromJson(prefs().getString("localJavaCrash", null)).getThreadName());
    }

    @Test
    public void anUnsampledCrashIsOnlyPassedOn() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e.getMessage()));
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        // The static policy is replaced after start, and with it in place the crash is not stored.
        CrashSampling.policy = new SamplingPolicy(0);
        crash("skipped");
        assertEquals(List.of("skipped"), seen);
        assertFalse(prefs().contains("localJavaCrash"));
    }

    @Test
    public void aReentrantCrashStopsAndAConcurrentOneGoesStraightToTheOriginalHandler() throws Exception {
        CountDownLatch inFirst = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // On "first" this handler re-enters the current default handler with "again". It then
        // blocks until released, which keeps the first crash's handling in progress.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            seen.add(e.getMessage());
            if (e.getMessage().equals("first")) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, new IllegalStateException("again"));
                inFirst.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        Thread first = new Thread(() -> {
            throw new IllegalStateException("first");
        });
        first.start();
        // Waits until the first crash's handling is held inside the original handler.
        inFirst.await();

        crash("second");
        // "again" never reaches this list, so the reentrant call stopped in the SDK. "second"
        // reached the original handler directly.
        assertEquals(List.of("first", "second"), seen);
        release.countDown();
        first.join();
        // The stored crash is still the first one: neither "again" nor "second" replaced it.
        assertEquals("first", JavaCrashData.fromJson(prefs().getString("localJavaCrash", null)).getMessage());
    }
}
