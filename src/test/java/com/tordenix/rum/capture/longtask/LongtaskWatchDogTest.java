/*
 * Tests the long-task watchdog: a main thread blocked past the threshold produces a "Longtask"
 * event whose stacks begin with the main thread. The ONLY_MAIN scope limits the dump to that one
 * stack. A connected debugger silences reports unless setIgnoreDebugger is on, and a stall filter
 * can push a report back by the delay it returns. The main thread is the test thread itself, so
 * sleeping blocks it and idling the looper then lets it run the watchdog's reset.
 */
package com.tordenix.rum.capture.longtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.core.model.thread.ThreadScopeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Collector;
import stubs.ShadowDebugger;

@RunWith(RobolectricTestRunner.class)
public class LongtaskWatchDogTest {
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * The name of Robolectric's main looper thread, matched against the first quoted stack.
     */
    private final String main = Looper.getMainLooper().getThread().getName();
    private Collector collector;
    /**
     * Started by the tests and interrupted in tearDown so that its thread stops.
     */
    private LongtaskWatchDog watchDog;

    @After
    public void tearDown() {
        if (watchDog != null) {
            watchDog.interrupt();
        }
        ShadowDebugger.connected = false;
        collector.close();
    }

    /** Blocks the main thread (this one) for ms, then lets it run the watchdog's posted reset. */
    private static void block(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBlockedMainThreadGivesALongTaskWithTheStacks() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        block(900);
        JSONObject longtask = collector.await("Longtask", 1, 5000).get(0).getJSONObject("attributes");
        assertEquals("longTask", longtask.getString("event_type"));
        assertTrue(longtask.getString("longtask.stack").startsWith("\"" + main + "\""));
        assertTrue(longtask.getString("longtask.stack").contains("LongtaskWatchDogTest.block"));

        // With scope ONLY_MAIN, the stack text splits on blank lines into exactly one section, and
        // that section is the main thread.
        watchDog = new LongtaskWatchDog(100).setThreadScope(ThreadScopeEnum.ONLY_MAIN);
        watchDog.start();
        int before = collector.await("Longtask", 1, 0).size();
        block(400);
        boolean onlyMain = false;
        for (JSONObject report : collector.await("Longtask", before + 1, 5000)) {
            String stack = report.getJSONObject("attributes").getString("longtask.stack");
            onlyMain |= stack.split("\n\n").length == 1 && stack.startsWith("\"" + main + "\"");
        }
        assertTrue(onlyMain);
    }

    @Test
    public void aDebuggerSilencesReportsUnlessIgnoredAndAStallFilterDelaysOnlyItsBlock() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.config("longtask"));
        ShadowDebugger.connected = true;
        // While the debugger counts as connected, a 400 ms block does not reach the listener.
        watchDog = new LongtaskWatchDog(100).setListener(info -> seen.add("report"));
        watchDog.start();
        block(400);
        assertTrue(seen.isEmpty());

        // The first filter call returns 150 and delays the report. The second returns 0, and the
        // report follows, giving "filter", "filter", "report".
        watchDog.setIgnoreDebugger(true).setStallFilter(delay -> {
            seen.add("filter");
            return seen.size() == 1 ? 150 : 0;
        });
        block(600);
        assertEquals(List.of("filter", "filter", "report"), seen.subList(0, 3));

        // A delay that the main thread outlasts is not kept: the next block is seen at 100 ms again.
        long[] delay = {1500};
        // Returns 1500 once and 0 afterwards.
        watchDog.setStallFilter(total -> {
            long next = delay[0];
            delay[0] = 0;
            return next;
        });
        block(300);
        // Ninety 20 ms blocks, each followed by an idle, keep the main thread responsive for
        // longer than the 1500 ms delay.
        for (int i = 0; i < 90; i++) {
            block(20);
        }
        seen.clear();
        // This 500 ms sleep without an idle is a fresh block, reported once at the normal
        // threshold.
        Thread.sleep(500);
        assertEquals(List.of("report"), seen);
    }
}
