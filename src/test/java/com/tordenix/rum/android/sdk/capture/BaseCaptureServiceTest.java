/*
 * Tests how BaseCaptureService follows the collector config that matches its capture name, through
 * an anonymous subclass that records each install, uninstall and config-change hook in calls. The
 * one test feeds a sequence of app configs, checks isEnabled along the way, and checks the full
 * order of hooks at the end.
 */
package com.tordenix.rum.android.sdk.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.CollectorConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BaseCaptureServiceTest {
    private final List<String> calls = new ArrayList<>();
    private final BaseCaptureService service = new BaseCaptureService(null, null) {
        @Override
        public String captureName() {
            return "anr";
        }

        @Override
        public String captureType() {
            return "anr";
        }

        @Override
        public void onInstall(CollectorConfig config) {
            calls.add("install");
        }

        @Override
        public void onUninstall(CollectorConfig config) {
            calls.add("uninstall");
        }

        @Override
        public void onCaptureConfigChanged(CollectorConfig config) {
            calls.add("change " + config.getSamplingRate());
        }
    };

    /**
     * Builds an app config that holds a single collector with the given name, enable flag and
     * sampling rate.
     */
    private static AppConfig config(boolean enable, String name, boolean collectorEnabled, double sampling) {
        CollectorConfig collector = new CollectorConfig();
        collector.setName(name);
        collector.setEnable(collectorEnabled);
        collector.setSampling(sampling);
        AppConfig config = new AppConfig();
        config.setEnable(enable);
        config.setCollectors(List.of(collector));
        return config;
    }

    @Test
    public void followsItsCollectorThroughInstallChangeAndUninstall() {
        // A config for another collector name and a config with the whole app disabled call no
        // hook.
        service.onConfigChanged(config(true, "longtask", true, 100));
        service.onConfigChanged(config(false, "anr", true, 100));
        assertTrue(calls.isEmpty());
        assertFalse(service.isEnabled());

        service.onConfigChanged(config(true, "anr", true, 100));
        assertTrue(service.isEnabled());
        // Only the rate changes here, so the change hook fires with 30.0 and the sampler takes the
        // new rate. The first install at 100 fired no change hook.
        service.onConfigChanged(config(true, "anr", true, 30));
        assertEquals(30, service.sampler.getSampleRate(), 0);
        service.onConfigChanged(config(true, "anr", false, 30));
        assertFalse(service.isEnabled());
        // A second disabled config adds no second uninstall, and enabling again at 50 installs
        // without a change hook.
        service.onConfigChanged(config(true, "anr", false, 30));
        service.onConfigChanged(config(true, "anr", true, 50));
        service.onConfigChanged(config(false, "anr", true, 50));

        assertEquals(List.of("install", "change 30.0", "uninstall", "install", "uninstall"), calls);
    }
}
