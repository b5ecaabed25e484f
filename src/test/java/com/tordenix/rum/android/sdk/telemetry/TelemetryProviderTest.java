/*
 * Tests TelemetryProvider's batching and upload against a Collector on a local port. Each test
 * installs fresh Options whose ReportConfig is the report field, so a test can change the batch
 * size or flush interval afterwards and the provider sees the new value. Events are queued through
 * the static emit, sendSpan, report and reportEvent methods. These methods need a created
 * provider, as the test that clears the active field shows.
 */
package com.tordenix.rum.android.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.android.sdk.config.ReportConfig;
import com.tordenix.rum.android.sdk.options.Options;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class TelemetryProviderTest {
    private Collector collector;
    private final ReportConfig report = new ReportConfig();

    @Before
    public void setUp() throws Exception {
        // Otherwise, watchdog threads left by SDK starts in other tests would report into this
        // test's collector.
        RumTestSupport.stopWatchdogs();
        collector = Collector.start();
        Options options = new Options(RuntimeEnvironment.getApplication(), "app1", "key1", collector.endpoint(), "prod", "FLUTTER");
        report.setMaxBatchCount(3);
        // With this long interval, only a full batch of three sends anything in the first test.
        report.setFlushInterval(60_000);
        options.setReportConfig(report);
        Options.OptionsHolder.set(options);
    }

    @After
    public void tearDown() {
        collector.close();
    }

    private static Map<String, Object> attrs(int n) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("n", n);
        return attrs;
    }

    @Test
    public void eventsGoOutInBatchesOfMaxBatchCount() throws Exception {
        new TelemetryProvider(collector.endpoint());
        TelemetryProvider.emit("e", attrs(1));
        TelemetryProvider.sendSpan("e", attrs(2));
        // Two events are below the batch size of three, so after 300 ms nothing has been sent.
        Thread.sleep(300);
        assertTrue(collector.batches().isEmpty());
        TelemetryProvider.report("e", attrs(3));
        assertEquals(3, collector.await("e", 3, 5000).size());
        JSONObject batch = collector.batches().get(0);
        assertEquals("app1", batch.getString("app_id"));
        assertEquals(3, batch.getJSONArray("events").length());
        // Events keep the order in which they were queued: the second one, from sendSpan, carries
        // n=2.
        assertEquals(2, batch.getJSONArray("events").getJSONObject(1).getJSONObject("attributes").getInt("n"));
    }

    @Test
    public void aBatchGoesOutAfterTheFlushIntervalOrAtOnceWhenAsked() throws Exception {
        report.setFlushInterval(200);
        new TelemetryProvider(collector.endpoint());
        TelemetryProvider.emit("late", attrs(1));
        assertEquals(1, collector.await("late", 1, 5000).size());

        report.setFlushInterval(60_000);
        TelemetryProvider.reportEvent("crash", attrs(2), true, true);
        // This is read with no wait. With these two flags, the event must be at the collector by
        // the time reportEvent returns, even though the interval is back at 60 s.
        assertEquals(1, collector.events().stream().filter(e -> e.optString("name").equals("crash")).count());
    }

    @Test
    public void beforeAProviderExistsEventsAreDroppedWithALogLine() throws Exception {
        java.lang.reflect.Field active = TelemetryProvider.class.getDeclaredField("active");
        active.setAccessible(true);
        // Clearing the static active field puts the class in the state it has before any provider
        // is created.
        active.set(null, null);
        TelemetryProvider.emit("early", attrs(1));
        assertTrue(ShadowLog.getLogsForTag("TelemetryProvider").stream()
                .anyMatch(log -> log.msg.equals("SDK not started, event dropped: early")));
    }

    @Test
    public void aFailedUploadIsKeptForTheNextTry() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port where nothing listens, so the first
        // upload fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String endpoint = "http://localhost:" + port + "/rum";
        new TelemetryProvider(endpoint);
        report.setFlushInterval(300);
        TelemetryProvider.report("kept", attrs(1), true, true);
        // The collector opened later on that port receives the event at a later 300 ms flush, so
        // the failed batch was kept.
        try (Collector later = new Collector(port, "/rum")) {
            assertEquals(1, later.await("kept", 1, 5000).size());
        }
    }
}
