/*
 * Collects named events as JSON objects in one in-memory batch and posts them to a single endpoint
 * from one daemon thread, with app_id, env and framework added when options are set. The static
 * entry points all go through add to the provider constructed last. enqueue appends under the
 * instance lock and then either submits a flush or schedules one. flush empties the batch under
 * the same lock and uploads outside it. Batch size and interval are read from the report config on
 * each event, falling back to a default ReportConfig.
 */
package com.tordenix.rum.android.sdk.telemetry;

import com.tordenix.rum.android.sdk.config.ReportConfig;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to the endpoint in JSON batches: one POST when a batch holds the report config's
 * max_batch_count events, when flush_interval ms have passed since its first event, and at once
 * for the calls that ask for it. A failed upload is logged and its events kept for the next try.
 * The provider made last is the one that the static calls use; before one is made they drop the
 * event.
 */
public class TelemetryProvider {
    private static final String TAG = "TelemetryProvider";
    private static final int TIMEOUT_MS = 10_000;
    /**
     * Replaced by each new provider; an older one keeps its thread and batch but receives no
     * further static calls.
     */
    private static volatile TelemetryProvider active;

    private final String endpoint;
    /**
     * Guarded by this; only touched inside synchronized blocks.
     */
    private final List<JSONObject> batch = new ArrayList<>();
    /**
     * One thread runs every flush in turn, so two uploads never overlap; as a daemon it does not
     * keep the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "RUM-Telemetry");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The pending interval flush, or null; at most one is scheduled at a time. Guarded by this.
     */
    private ScheduledFuture<?> scheduledFlush;

    public TelemetryProvider(String endpoint) {
        this.endpoint = endpoint;
        active = this;
    }

    public static void sendSpan(String name, Map<String, Object> attributes) {
        add(name, attributes, false, false);
    }

    public static void emit(String name, Map<String, Object> attributes) {
        add(name, attributes, false, false);
    }

    public static void report(String name, Map<String, Object> attributes) {
        add(name, attributes, false, false);
    }

    /**
     * @param immediate send the batch now instead of waiting for its size or interval
     * @param blocking  wait until that upload has been tried
     */
    public static void report(String name, Map<String, Object> attributes, boolean immediate, boolean blocking) {
        add(name, attributes, immediate, blocking);
    }

    public static void reportEvent(String name, Map<String, Object> attributes, boolean immediate, boolean blocking) {
        add(name, attributes, immediate, blocking);
    }

    private static void add(String name, Map<String, Object> attributes, boolean immediate, boolean blocking) {
        TelemetryProvider provider = active;
        if (provider == null) {
            LogUtils.w(TAG, "SDK not started, event dropped: %s", name);
            return;
        }
        provider.enqueue(name, attributes, immediate, blocking);
    }

    private void enqueue(String name, Map<String, Object> attributes, boolean immediate, boolean blocking) {
        JSONObject event;
        try {
            // A map that cannot be turned into JSON drops only this event, before anything is
            // queued.
            event = new JSONObject().put("name", name).put("attributes", SdkUtils.toJson(attributes));
        } catch (JSONException e) {
            LogUtils.e(TAG, "event %s dropped: %s", name, e.getMessage());
            return;
        }
        // Read outside the lock, so a config change applies from the next event.
        ReportConfig config = reportConfig();
        Future<?> flush = null;
        synchronized (this) {
            batch.add(event);
            // For example, with max_batch_count 3, the first event into an empty batch schedules a
            // flush one flush_interval later and the second adds nothing. The third submits a
            // flush at once, which also cancels the scheduled one.
            if (immediate || batch.size() >= config.getMaxBatchCount()) {
                flush = executor.submit(this::flush);
            } else if (scheduledFlush == null) {
                scheduledFlush = executor.schedule(this::flush, config.getFlushInterval(), TimeUnit.MILLISECONDS);
            }
        }
        // Only an immediate or full batch is awaited; an event that just joins a batch returns at
        // once, even when blocking is asked for.
        if (blocking && flush != null) {
            try {
                // Twice the connect and read timeouts, 20,000 ms; a timeout or failed upload is
                // logged and the caller goes on.
                flush.get(2L * TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LogUtils.w(TAG, "waiting for the upload of %s: %s", name, e.toString());
            }
        }
    }

    private void flush() {
        List<JSONObject> events;
        synchronized (this) {
            if (scheduledFlush != null) {
                // cancel(false) does not interrupt, so when this is the scheduled flush itself it
                // keeps running; clearing the field lets the next event schedule a new one.
                scheduledFlush.cancel(false);
                scheduledFlush = null;
            }
            if (batch.isEmpty()) {
                return;
            }
            // Copied and cleared inside the lock, so events added during the upload start a new
            // batch.
            events = new ArrayList<>(batch);
            batch.clear();
        }
        try {
            upload(events);
            LogUtils.d(TAG, "uploaded %d events", events.size());
        } catch (IOException | JSONException e) {
            LogUtils.w(TAG, "upload of %d events failed, kept for the next try: %s", events.size(), e.toString());
            synchronized (this) {
                // Put back at the front, ahead of events added meanwhile, so the order is kept for
                // the retry.
                batch.addAll(0, events);
                if (scheduledFlush == null) {
                    scheduledFlush = executor.schedule(this::flush, reportConfig().getFlushInterval(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private void upload(List<JSONObject> events) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        Options options = Options.OptionsHolder.getInstance();
        if (options != null) {
            body.put("app_id", options.getAppId()).put("env", options.getEnv()).put("framework", options.getFramework());
        }
        body.put("events", new JSONArray(events));
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any 2xx counts as success, for example 204 gives 2; a 301 or 500 throws, and flush
            // puts the events back.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static ReportConfig reportConfig() {
        Options options = Options.OptionsHolder.getInstance();
        ReportConfig config = options != null ? options.getReportConfig() : null;
        // No started options or no config gives a new ReportConfig with its own defaults.
        return config != null ? config : new ReportConfig();
    }
}
