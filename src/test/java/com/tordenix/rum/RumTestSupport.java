package com.tordenix.rum;

import android.app.Application;

import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.javacrash.CaptureJavaCrashPipeline;
import com.tordenix.rum.config.ConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import stubs.Collector;
import stubs.ShadowConfigManager;

/** Starts the SDK as the app does, against a collector stand-in that serves the given config. */
public final class RumTestSupport {
    /** Every collector on; each event is sent at once. */
    public static final String CONFIG = config("");

    private RumTestSupport() {
    }

    /** The config with the given collector names disabled. */
    public static String config(String disabled) {
        StringBuilder collectors = new StringBuilder();
        // A collector is off when its name occurs anywhere in disabled, so one string can list
        // several names; config("") turns all of them on.
        for (String name : new String[]{"activity", "action", "anr", "native_crash", "java_crash", "longtask"}) {
            collectors.append(collectors.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                    .append("\",\"enable\":").append(!disabled.contains(name)).append(",\"threshold\":300}");
        }
        // max_batch_count 1 gives every event its own upload, so tests can count events as they
        // arrive.
        return "{\"enable\":true,\"report\":{\"flush_interval\":100,\"max_batch_count\":1},\"collectors\":["
                + collectors + "]}";
    }

    /** Ends the long task watchdogs that earlier starts left running, so they report into no later test. */
    public static void stopWatchdogs() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by thread name only, so renaming the watchdog thread makes this loop do
            // nothing.
            if (thread.getName().equals("RUM-Longtask-WatchDog")) {
                thread.interrupt();
            }
        }
    }

    /** Starts the SDK with config cached as the last fetched one; the fetch at start serves it again. */
    public static Collector startSdk(String config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cache = new File(app.getFilesDir(), "app1/cache");
        cache.mkdirs();
        // The app1 in this path is the same service id that is passed to withServiceId below.
        Files.write(new File(cache, "rum_app_config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        stopWatchdogs();
        // Services registered by earlier starts are dropped, so only this start's services receive
        // config.
        ConfigManager.getInstance().clearConfigableList();
        // A crash handler left by an earlier start would keep the next one from installing, or
        // stand as the main thread's own handler.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CaptureJavaCrashPipeline) {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        if (Thread.currentThread().getUncaughtExceptionHandler() instanceof CaptureJavaCrashPipeline) {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        // These fields are static, so counts left by activities in earlier tests would otherwise
        // carry into this one.
        CaptureActivityLifecycleService.foregroundCount.set(0);
        CaptureActivityLifecycleService.startedActivities.clear();
        CaptureActivityLifecycleService.lastBackgroundTime = 0;

        Collector collector = Collector.start();
        collector.setConfig(config, null);
        AlibabaCloudRum.withServiceId("app1").withWorkspace("ws").withEndpoint(collector.endpoint())
                .withEnvironment(AlibabaCloudRum.Env.PROD).start(app);
        // Waits up to 5 s for the fetch made at start, so the fetched config is in place before
        // the test acts.
        ShadowConfigManager.lastFetch.join(5000);
        return collector;
    }
}
