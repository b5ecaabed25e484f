/*
 * Tests how native crash dumps left under "app1/crash" in the files directory are handled. On SDK
 * start a dump is parsed into a "NativeCrash" event and then deleted. A dump is deleted without a
 * report when the saved view or module sampling flag from the crashed session is false.
 * processCrashes retries a load that throws before it deletes anything. Processing runs in the
 * background, so the tests poll for the file to disappear.
 */
package com.tordenix.rum.capture.nativecrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.RumTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class CaptureNativeCrashServiceTest {
    private Collector collector;
    /**
     * The dump file that each test writes before starting the SDK.
     */
    private final File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app1/crash/1.dmp");

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 s, for background processing to remove the
     * dump.
     */
    private void awaitDeleted() throws InterruptedException {
        for (int i = 0; i < 100 && dump.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(dump.exists());
    }

    private void writeDump() throws Exception {
        dump.getParentFile().mkdirs();
        // Lines are, in order: a time in seconds, the signal, the thread name and the frames. The
        // seconds value times 1000 gives the asserted timestamp of 1_700_000_000_000 ms.
        Files.write(dump.toPath(), "1700000000\nSIGSEGV\nRenderThread\n#00 pc 0x10 libfoo.so\n#01 pc 0x20 libbar.so\n"
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aDumpIsReportedThenDeleted() throws Exception {
        writeDump();
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        JSONObject crash = collector.await("NativeCrash", 1, 5000).get(0).getJSONObject("attributes");
        assertEquals(1_700_000_000_000L, crash.getLong("timestamp"));
        assertEquals("SIGSEGV", crash.getString("exception.caused_by"));
        assertEquals("RenderThread", crash.getString("thread.name"));
        // The frame lines arrive as one JSON array string.
        assertEquals("[\"#00 pc 0x10 libfoo.so\",\"#01 pc 0x20 libbar.so\"]", crash.getString("exception.stack"));
        awaitDeleted();
    }

    @Test
    public void aDumpOfAnUnsampledViewOrModuleIsDeletedUnreported() throws Exception {
        writeDump();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app1_rum", Context.MODE_PRIVATE);
        // The view flag saved by the crashed session is set to false before start, so the dump is
        // dropped.
        prefs.edit().putBoolean("last_view_sampled", false).commit();
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        awaitDeleted();
        assertTrue(collector.await("NativeCrash", 1, 200).isEmpty());

        // The crashed session's module flag decides, not the new session's draw (sampling 100).
        writeDump();
        // Here the view flag is true but the saved module flag is false, and that alone drops the
        // dump.
        prefs.edit().putBoolean("last_view_sampled", true).putBoolean("last_native_crash_module_sampled", false).commit();
        collector.close();
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        awaitDeleted();
        assertTrue(collector.await("NativeCrash", 1, 200).isEmpty());
    }

    @Test
    public void aLoadThatThrowsIsRetried() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.config("native_crash"));
        List<String> calls = new ArrayList<>();
        CaptureNativeCrashService service = CaptureNativeCrashService.create(
                com.tordenix.rum.android.sdk.options.Options.OptionsHolder.getInstance(), null);
        // A store whose first two loads throw and whose third returns one crash; each call is
        // logged.
        service.setCrashStore(new CaptureNativeCrashService.CrashStore() {
            @Override
            public List<NativeCrashInfo> loadCrashes(String dir) {
                calls.add("load");
                if (calls.size() < 3) {
                    throw new IllegalStateException("busy");
                }
                return List.of(new NativeCrashInfo(1, "SIGABRT", List.of("#00"), "main"));
            }

            @Override
            public boolean deleteCrashes(String dir) {
                calls.add("delete");
                return true;
            }

            @Override
            public void install(String dir) {
            }
        });
        // With 3 as the third argument, the third load, the first that does not throw, is still
        // tried, and the delete comes only after it.
        assertTrue(service.processCrashes("dir", 3, 10));
        assertEquals(List.of("load", "load", "load", "delete"), calls);
        assertEquals("SIGABRT", collector.await("NativeCrash", 1, 5000).get(0).getJSONObject("attributes")
                .getString("exception.caused_by"));
    }
}
