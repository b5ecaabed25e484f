package stubs;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine, for README's start command (not one of the tests): Robolectric
 * plays the device, reads AndroidManifest.xml and creates TenantApplication as Android does, with
 * the collector stand-in already listening at the endpoint that strings.xml names. It then brings
 * one activity to the foreground and waits for the first batches, which the collector prints; the
 * run fails when no view event arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static Collector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = Collector.atConfiguredEndpoint();
        System.out.println("[run] collector listening at " + collector.endpoint());
    }

    @AfterClass
    public static void stopCollector() {
        collector.close();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[run] started " + app.getClass().getName());
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> views = collector.await("view", 1, 15_000);
        System.out.println("[run] the collector received " + collector.events().size() + " events in "
                + collector.batches().size() + " batches");
        assertFalse("[run] no view event reached the collector within 15 s", views.isEmpty());
    }
}
