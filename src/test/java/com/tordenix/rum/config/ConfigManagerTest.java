/*
 * Drives ConfigManager against the shadowed native config library and the local collector. setUp
 * puts the singleton back in a known state each time: a loader that only records library names, a
 * cleared configable list, no saved client IP and no cache path. The tests cover JSON parsing,
 * one-time library loading and its retry after a failure, start with the bundled then the cached
 * config, applying a fetched config, and remote config turned off.
 */
package com.tordenix.rum.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.ConfigListener;
import com.tordenix.rum.android.sdk.config.WebConfig;
import com.tordenix.rum.android.sdk.network.ClientIpStore;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Collector;
import stubs.ShadowConfigManager;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    /**
     * Sampling 50, a device_ip, one W3C tracing rule and the anr collector switched off; the tests
     * tell this config apart from the bundled one by these values.
     */
    private static final String REMOTE = "{\"enable\":true,\"device_ip\":\"10.1.2.3\",\"session\":{\"sampling\":50},"
            + "\"tracing\":{\"enable\":true,\"rules\":[{\"match\":\"api.example\",\"protocols\":[\"w3c\"]}]},"
            + "\"collectors\":[{\"name\":\"anr\",\"enable\":false}]}";
    private static final String WEB = "{\"collectors\":[{\"name\":\"api\",\"enable\":false},{\"name\":\"view\",\"spaMode\":\"hash\"}]}";

    private Collector collector;
    private Options options;
    private final ConfigManager manager = ConfigManager.getInstance();
    private final List<String> loaded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        collector = Collector.start();
        Application app = RuntimeEnvironment.getApplication();
        options = new Options(app, "app1", "key1", collector.endpoint(), "prod", "FLUTTER");
        Options.OptionsHolder.set(options);
        ConfigManager.resetInitState();
        // Records each library name instead of loading it, so tests can check which libraries init
        // asks for and in what order.
        ConfigManager.setNativeLibraryLoader(loaded::add);
        manager.clearConfigableList();
        ClientIpStore.save(null);
        ShadowConfigManager.path = null;
    }

    @After
    public void tearDown() {
        // The loader setter is static, so the recording loader from setUp would otherwise outlive
        // this class.
        ConfigManager.resetNativeLibraryLoader();
        collector.close();
    }

    @Test
    public void parseConfigReadsBeansAndGivesNullForAWrongType() {
        AppConfig config = ConfigManager.parseConfig(REMOTE);
        assertEquals(50, config.getSampling(), 0);
        assertEquals("10.1.2.3", config.getDeviceIp());
        assertFalse(config.getCollectors().get(0).isEnable());
        // The anr entry names no sampling rate, so the 100 here is a value the parser fills in.
        assertEquals(100, config.getCollectors().get(0).getSamplingRate(), 0);
        assertEquals("api.example", config.getTracingConfig().getRules().get(0).getMatch());
        // A string where a boolean belongs, or an empty string, gives null rather than an
        // exception.
        assertNull(ConfigManager.parseConfig("{\"enable\":\"maybe\"}"));
        assertNull(ConfigManager.parseConfig(""));

        // The unknown name is passed over, and jsError is switched off. perf, which is not named,
        // stays on, and the view entry supplies the spa mode.
        WebConfig web = manager.parseWebConfig("{\"collectors\":[{\"name\":\"unknown\"},"
                + "{\"name\":\"jsError\",\"enable\":false},{\"name\":\"view\",\"spaMode\":\"history\"}]}");
        assertFalse(web.getCollectors().isJsError());
        assertTrue(web.getCollectors().isPerf());
        assertEquals("history", web.getSpaMode());
        assertNull(manager.parseWebConfig("{\"collectors\":[{\"name\":\"api\"}]}"));
    }

    @Test
    public void initLoadsBothLibrariesOnceMakesTheCacheAndPassesTheDeviceId() throws Exception {
        manager.init(options, new TelemetryProvider(collector.endpoint()));
        // The second init loads nothing more, so the list holds each library once, lng_config
        // before config-sdk.
        manager.init(options, new TelemetryProvider(collector.endpoint()));
        assertEquals(List.of("lng_config", "config-sdk"), loaded);
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app1/cache");
        assertTrue(cache.isDirectory());
        assertEquals(cache.getAbsolutePath(), ShadowConfigManager.path);
        String deviceId = ShadowConfigManager.deviceId;
        assertEquals(36, deviceId.length());
        // Later inits, with no telemetry and after a client IP is saved, leave the device id seen
        // by the native init unchanged.
        manager.init(options, null);
        assertEquals(deviceId, ShadowConfigManager.deviceId);

        ClientIpStore.save("10.9.8.7");
        manager.init(options, null);
        assertEquals(deviceId, ShadowConfigManager.deviceId);
    }

    @Test
    public void initThrowsWhenALibraryFailsAndTheNextInitTriesBothAgain() throws Exception {
        // Trace: the first init records lng_config (size 1), then config-sdk (size 2) and throws.
        // The retry records lng_config (3) and then config-sdk (4), which no longer throws.
        ConfigManager.setNativeLibraryLoader(name -> {
            loaded.add(name);
            if (name.equals("config-sdk") && loaded.size() < 3) {
                throw new UnsatisfiedLinkError("no " + name);
            }
        });
        try {
            manager.init(options, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
        }
        manager.init(options, null);
        // The failed init kept no note that lng_config had loaded, so the retry loads both again.
        assertEquals(List.of("lng_config", "config-sdk", "lng_config", "config-sdk"), loaded);
    }

    @Test
    public void startInstallsTheBundledConfigThenTheCachedOneAndFetches() throws Exception {
        manager.init(options, null);
        collector.setConfig(REMOTE, WEB);
        AppConfig bundled = manager.start();
        assertSame(bundled, options.getAppConfig());
        assertEquals(6, bundled.getCollectors().size());
        assertNotNull(SdkRuntime.sessionId);
        // start runs the fetch on another thread; joining it, capped at 5 s, lets the assertions
        // see what configCallback applied.
        ShadowConfigManager.lastFetch.join(5000);
        // This address is the device_ip inside the fetched app config, not the reply's own
        // device_ip, which the collector fills with the caller's local address.
        assertEquals("10.1.2.3", ClientIpStore.getIp());

        // The fetch cached the remote config: the next start takes it, with its web config.
        options.setWebConfig(null);
        AppConfig cached = manager.start();
        assertEquals(50, cached.getSampling(), 0);
        // The web config was cleared just before, so hash can only come from the cached web
        // config.
        assertEquals("hash", options.getWebConfig().getSpaMode());
        // Waits for this start's fetch as well, so its thread cannot call back during a later
        // test.
        ShadowConfigManager.lastFetch.join(5000);
    }

    @Test
    public void aFetchedConfigIsAppliedAndEachListenerToldOnce() throws Exception {
        manager.init(options, null);
        List<AppConfig> first = new ArrayList<>();
        List<AppConfig> second = new ArrayList<>();
        ConfigListener one = first::add;
        ConfigListener two = second::add;
        manager.registerConfigChanged(one);
        // Registered twice, yet it is told only once below; two is removed before the fetch and is
        // never told.
        manager.registerConfigChanged(one);
        manager.registerConfigChanged(two);
        manager.removeConfigChanged(two);
        collector.setConfig(REMOTE, WEB);

        manager.updateConfig();
        ShadowConfigManager.lastFetch.join(5000);

        assertEquals(1, first.size());
        assertSame(first.get(0), options.getAppConfig());
        assertTrue(second.isEmpty());
        assertFalse(options.getWebConfig().getCollectors().isApi());
        assertEquals("10.1.2.3", ClientIpStore.getIp());
        Map<String, Object> trace = AlibabaCloudRUMFlutterPlugin.getNetworkTraceConfig();
        assertEquals(true, trace.get("enable"));
        assertEquals(List.of("w3c"), ((List<Map<String, Object>>) trace.get("rules")).get(0).get("protocols"));
    }

    @Test
    public void withRemoteConfigDisabledNothingIsFetchedOrApplied() throws Exception {
        manager.init(options, null);
        options.setRemoteConfigDisabled(true);
        // Cleared so that any fetch started by updateConfig would show up here as a new thread.
        ShadowConfigManager.lastFetch = null;
        manager.updateConfig();
        assertNull(ShadowConfigManager.lastFetch);

        // With remote config off, the callback applies no app config but still stores the IP it is
        // given.
        ConfigManager.configCallback(REMOTE, "10.0.0.1", null);
        assertNull(options.getAppConfig());
        assertEquals("10.0.0.1", ClientIpStore.getIp());
    }
}
