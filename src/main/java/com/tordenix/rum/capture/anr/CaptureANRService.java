/*
 * Detects ANRs on two paths. One is a native SIGQUIT handler from the "anrmonitor" library, which
 * calls back through the static instance. The other is a watchdog: a main-thread heartbeat stamps
 * elapsedRealtime every second, and a background task checks it every two seconds, asking
 * ActivityManager whether this process is NOT_RESPONDING once the heartbeat is more than five
 * seconds old. Both paths end in collectAnr, which fills an AnrInfo with a thread dump, CPU and
 * memory text, session, view, user and network state, and both sampling decisions, then passes it
 * to the AnrPipeline. Install loads the library, registers the handler, starts heartbeat and
 * watchdog, then reports any ANR left as JSON in SharedPreferences by a previous process; the
 * service is active only if every step succeeds. reportAnr drops records that were unsampled at
 * ANR time and sends the rest as an exception event.
 */
package com.tordenix.rum.capture.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.anr.AnrPipeline;
import com.tordenix.rum.android.sdk.app.AppInfoProvider;
import com.tordenix.rum.android.sdk.util.SdkUtils;
import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.network.ClientIpStore;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.thread.ThreadDumper;
import com.tordenix.rum.android.sdk.view.ViewHolder;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import util.AttributeMap;

/**
 * ANR capture driven by SIGQUIT delivery and a main-thread heartbeat watchdog.
 */
public class CaptureANRService extends BaseCaptureService {

    public static final String TAG = "CaptureANRService";
    /**
     * Watchdog period; with a 1 s heartbeat and a 5 s threshold, a stall is first seen by the
     * check that runs more than 5,000 ms after the last heartbeat.
     */
    public static final long CHECK_INTERVAL_MS = 2000;
    /**
     * A heartbeat older than this many milliseconds counts as a main-thread stall.
     */
    public static final long ANR_THRESHOLD_MS = 5000;
    /**
     * Static across instances; once true, loadNativeLibrary returns without loading again.
     */
    public static volatile boolean libraryLoaded = false;
    /** Singleton reference used by the SIGQUIT callback */
    public static CaptureANRService instance;

    /** Abstraction for loading native libraries, allowing tests to inject a mock. */
    public interface LibraryLoader {
        void loadLibrary(String name) throws UnsatisfiedLinkError;
    }

    /** Default implementation that delegates to {@link System#loadLibrary(String)}. */
    public static class DefaultLibraryLoader implements LibraryLoader {
        @Override
        public void loadLibrary(final String name) throws UnsatisfiedLinkError {
            System.loadLibrary(name);
        }
    }

    /**
     * Loader used by loadNativeLibrary; tests swap it through setLibraryLoader and restore it with
     * resetLibraryLoader.
     */
    public static LibraryLoader libraryLoader = new DefaultLibraryLoader();

    /** Register SIGQUIT handler to detect ANR events */
    private static native boolean registerSigQuitHandler();

    public final Context context;
    /**
     * Single-thread scheduler that runs checkHeartbeat off the main thread; it is shut down on
     * uninstall or on a failed install.
     */
    public final ScheduledExecutorService executor;
    /**
     * Set when a check during a stall finds the process not responding. It is cleared once the
     * heartbeat catches up, so each stall is reported only once.
     */
    public final AtomicBoolean anrReported = new AtomicBoolean(false);
    /**
     * elapsedRealtime in ms of the last heartbeat tick on the main thread; onInstall seeds it
     * before the watchdog starts.
     */
    public final AtomicLong lastHeartbeat = new AtomicLong(0);
    public final Handler mainHandler;
    /**
     * True only after every install step succeeded; isEnabled returns it.
     */
    public volatile boolean active = false;

    public CaptureANRService(
            Options options, TelemetryProvider telemetryProvider) {
        super(
                options,
                telemetryProvider,
                new AnrPipeline(options, telemetryProvider));
        context = options.getContext();
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newScheduledThreadPool(1);
        // Each construction replaces the static instance, so SIGQUIT callbacks go to the most
        // recently built service.
        instance = this;
    }

    /** Set a custom {@link LibraryLoader} for testing. */
    public static void setLibraryLoader(final LibraryLoader loader) {
        libraryLoader = loader;
    }

    /** Return the singleton instance of the currently active ANR service. */
    public static CaptureANRService getInstance() {
        return instance;
    }

    /** Resets {@link #libraryLoaded} for test isolation. */
    public static void resetLibraryLoaded() {
        libraryLoaded = false;
    }

    /** Restore the default {@link LibraryLoader} after tests. */
    public static void resetLibraryLoader() {
        libraryLoader = new DefaultLibraryLoader();
    }

    /** Clears the singleton instance for test isolation. */
    public static void clearInstance() {
        instance = null;
    }

    /** Callback when SIGQUIT is received */
    public static void onSigQuitReceived() {
        LogUtils.info(TAG, "SIGQUIT signal received");
        // The instance is read once into a local, so a clearInstance between the null check and
        // the call cannot null it out.
        final CaptureANRService svc = instance;
        if (svc != null) {
            svc.collectAnr();
        }
    }

    /**
     * Runs on whichever thread calls it, the SIGQUIT callback or the watchdog; any exception while
     * filling or reporting is logged and the ANR is dropped.
     */
    public final void collectAnr() {
        final AnrInfo anrData = new AnrInfo();
        anrData.timestamp = Clock.currentTime();
        anrData.packageName = context.getPackageName();
        anrData.pid = Process.myPid();
        try {
            fillThreadInfo(anrData);
            anrData.cpuInfo = readCpuInfo();
            anrData.memoryInfo = readMemoryInfo();

            // Session, view and user state are copied now, so a later report reflects the moment
            // of the ANR and not the time of sending.
            anrData.sessionId = SdkRuntime.sessionId;
            anrData.viewId = ViewHolder.currentViewId();
            anrData.viewName = ViewHolder.viewName;
            anrData.userId = Options.OptionsHolder.getInstance().getUserId();
            anrData.userName = Options.OptionsHolder.getInstance().getUserName();
            anrData.userTags = Options.OptionsHolder.getInstance().getUserTags();
            anrData.properties = Options.OptionsHolder.getInstance().getProperties();

            final NetworkData networkResult = ClientIpStore.getNetworkData();
            // Without network data, netModel and netIp stay unset, and reportAnr then leaves the
            // net fields out.
            if (networkResult != null) {
                anrData.netModel = networkResult.getConnectionType();
                anrData.netIp = networkResult.getLocalAddress();
            }
            anrData.inForeground = AppInfoProvider.getInForeground();
            anrData.viewSampled = ViewHolder.viewSampled;

            // Module sampling is decided now and cached with the ANR data.
            final double sampleRate =
                    sampler != null
                            ? sampler.getSampleRate()
                            : 100.0;
            anrData.moduleSampled = SdkUtils.isSampled(sampleRate);
            LogUtils.debug(
                    TAG,
                    "ANR collected: viewSampled=%b, moduleSampled=%b (rate=%.2f)",
                    anrData.viewSampled,
                    anrData.moduleSampled,
                    sampleRate);
            ((AnrPipeline) pipeline).report(anrData);
        } catch (final Exception e) {
            LogUtils.error(TAG, "Error collecting ANR information", e);
        }
    }

    @Override
    public String captureName() {
        return "anr";
    }

    @Override
    public String captureType() {
        return "anr";
    }

    /** Reports an ANR persisted by a previous process, then removes it. */
    public final void reportCachedAnr() {
        // The stored entry is removed only after it parsed to a non-null AnrInfo and reportAnr
        // returned; a parse exception or a null result leaves it in place for the next install.
        final Context mContext = options.getContext();
        if (mContext == null) {
            LogUtils.warn(TAG, "getAnrJSONFile: Context is null");
            return;
        }
        SharedPreferences prefs =
                mContext.getSharedPreferences(
                        options.getPrefix() + "_rum",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final String key = "localAnr";
            final String anrJson = prefs.getString(key, null);
            // TextUtils.isEmpty treats both a missing key (null) and an empty string as nothing
            // stored.
            if (!TextUtils.isEmpty(anrJson)) {
                try {
                    final AnrInfo anrInfo = AnrInfo.fromJson(anrJson);
                    if (anrInfo != null) {
                        reportAnr(anrInfo);
                        prefs.edit().remove(key).apply();
                    }
                } catch (final Exception e) {
                    LogUtils.error(TAG, "Error parsing ANR data: " + e.getMessage(), e);
                }
            }
        } else {
            LogUtils.error(TAG, "getAnrJSONFile error SharedPreferences is null");
        }
    }

    /** Read CPU info from /proc/cpuinfo */
    public final String readCpuInfo() {
        final StringBuilder cpuInfo = new StringBuilder();
        try {
            // The whole file is read line by line, with a newline put back after each line.
            final BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfo.append(line).append("\n");
            }
            reader.close();
        } catch (final IOException e) {
            LogUtils.error(TAG, "Error reading CPU info", e);
        }
        return cpuInfo.toString();
    }

    // Accessors for unit testing
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public AtomicBoolean getAnrReported() {
        return anrReported;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public AtomicLong getLastHeartbeat() {
        return lastHeartbeat;
    }

    public final String readMemoryInfo() {
        // Debug.getMemoryInfo fills this object for the current process; the three totals are
        // written as KB lines.
        final Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        final StringBuilder memInfoStr = new StringBuilder();
        memInfoStr
                .append("Total PSS: ")
                .append(memInfo.getTotalPss())
                .append("KB\n")
                .append("Total Private Dirty: ")
                .append(memInfo.getTotalPrivateDirty())
                .append("KB\n")
                .append("Total Shared Dirty: ")
                .append(memInfo.getTotalSharedDirty())
                .append("KB\n");
        return memInfoStr.toString();
    }

    @Override
    public void onInstall(final CollectorConfig config) {
        LogUtils.verbose(TAG, "start install");
        // Cleared first, so every early return below leaves the service inactive.
        active = false;
        if (!loadNativeLibrary()) {
            LogUtils.warn(TAG, "ANR native library unavailable, ANR capture degraded");
            return;
        }
        try {
            if (!registerSigQuitHandler()) {
                LogUtils.warn(TAG, "registerSigQuitHandler failed, ANR capture degraded");
                return;
            }
            // Seeding the heartbeat before the watchdog starts keeps the first check from
            // comparing against 0, which would look like a stall of the whole uptime.
            lastHeartbeat.set(SystemClock.elapsedRealtime());
            startHeartbeat();
            startWatchdog();
            // Cached ANRs are reported only after the native handler and the watchdog are running,
            // and before active is set.
            reportCachedAnr();
            active = true;
        } catch (final Throwable e) {
            active = false;
            // Removing every callback on this handler stops the self-reposting heartbeat; shutting
            // down the executor stops further watchdog runs.
            mainHandler.removeCallbacksAndMessages(null);
            if (executor != null) {
                executor.shutdown();
            }
            LogUtils.warn(TAG, "ANR install degraded: %s", e.getMessage());
            return;
        }
        LogUtils.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(final CollectorConfig config) {
        LogUtils.verbose(TAG, "start uninstall");
        active = false;
        // Stops the watchdog and removes the main-thread heartbeat, which would otherwise keep
        // posting itself.
        if (executor != null) {
            executor.shutdown();
        }
        // Passing null removes every pending callback and message on this handler, including the
        // next heartbeat post.
        mainHandler.removeCallbacksAndMessages(null);
        LogUtils.verbose(TAG, "end uninstall");
    }

    @Override
    public boolean isEnabled(final CollectorConfig config) {
        return active;
    }

    /**
     * Load the native library required for ANR monitoring.
     *
     * <p>Best-effort: failures are logged but not treated as crashes.
     */
    public static boolean loadNativeLibrary() {
        // A successful load is remembered, so later installs do not load again.
        if (libraryLoaded) return true;
        try {
            libraryLoader.loadLibrary("anrmonitor");
            libraryLoaded = true;
            return true;
        } catch (final Throwable e) {
            LogUtils.error(TAG, "loadLibrary anrmonitor error: " + e.getMessage());
            // A failure leaves the flag false, so the next install tries to load again.
            libraryLoaded = false;
            return false;
        }
    }

    /**
     * Start a heartbeat on the main thread that records the current time once per second.
     */
    public final void startHeartbeat() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // If the main thread is blocked, this runnable does not run and
                        // lastHeartbeat ages, which is the signal checkHeartbeat reads.
                        lastHeartbeat.set(SystemClock.elapsedRealtime());
                        mainHandler.postDelayed(this, 1_000);
                    }
                });
    }

    /**
     * Start a periodic check on the background thread to detect ANRs.
     */
    public final void startWatchdog() {
        // The first check runs 2,000 ms after scheduling and each later one 2,000 ms after the
        // previous one finishes, so a slow check pushes the next one back.
        executor.scheduleWithFixedDelay(
                () -> checkHeartbeat(),
                CHECK_INTERVAL_MS,
                CHECK_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    /** Checks the process error state on each check of a stall, until one finds the ANR. */
    public final void checkHeartbeat() {
        // Example: last heartbeat at 10,000 ms; a check at 15,500 sees 5,500 > 5,000, a stall; a
        // check at 14,900 sees 4,900 and clears the flag.
        if (SystemClock.elapsedRealtime() - lastHeartbeat.get() > ANR_THRESHOLD_MS) {
            if (!anrReported.get()) {
                // Until the system reports this process NOT_RESPONDING, each check during the
                // stall queries ActivityManager again.
                checkProcessErrors();
            }
        } else {
            // The heartbeat caught up, so the flag is cleared and the next stall can be reported.
            anrReported.set(false);
        }
    }

    /**
     * Check if application is not responding and collect ANR information.
     * This method utilizes {@link ActivityManager} so must run on the background thread.
     */
    public void checkProcessErrors() {
        try {
            // ActivityManager returns null when no process is in an error state, hence the null
            // check below.
            final ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.ProcessErrorStateInfo> errors =
                    am.getProcessesInErrorState();
            if (null != errors) {
                for (final ActivityManager.ProcessErrorStateInfo err : errors) {
                    if (err.pid == Process.myPid()
                            && err.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        LogUtils.error(TAG, "ANR detected in process: " + err.processName);
                        // The flag is set before collecting, so later watchdog checks in the same
                        // stall skip the query.
                        anrReported.set(true);
                        collectAnr();
                        return;
                    }
                }
            }
        } catch (final Exception e) {
            LogUtils.error(TAG, "Error checking ANR status", e);
        }
    }

    public final void fillThreadInfo(final AnrInfo anrData) {
        // The dump is taken from the calling thread; a reason is set only when the dump has at
        // least one entry, using the first one.
        final ThreadBean[] threads = ThreadDumper.dump(Thread.currentThread());
        anrData.threads = ThreadDumper.format(threads);
        if (threads.length > 0) {
            anrData.reason = "sleeping on " + ThreadDumper.describe(threads[0]);
        }
    }

    public final void reportAnr(AnrInfo anrData) {
        // Check if view was sampled at ANR time
        if (!anrData.viewSampled) {
            LogUtils.debug(TAG, "ANR: View not sampled at ANR time, skip");
            return;
        }

        // Check if module was sampled at ANR time
        if (!anrData.moduleSampled) {
            LogUtils.debug(TAG, "ANR: Module not sampled at ANR time, skip");
            return;
        }

        // Both sampled at ANR time - proceed with reporting
        LogUtils.debug(
                TAG,
                "ANR: viewSampled=true, moduleSampled=true (both cached from ANR time), will report");
        // Both exception.caused_by and exception.message get getCausedBy(); rum.sampled is true
        // because both sampling checks above passed.
        final AbstractMap<String, Object> anrMap = new AttributeMap(1);
        anrMap.put("session.id", anrData.getSessionId());
        anrMap.put("timestamp", anrData.getTimestamp());
        anrMap.put("event_type", "exception");
        anrMap.put("exception.type", "anr");
        anrMap.put("exception.caused_by", anrData.getCausedBy());
        anrMap.put("exception.name", anrData.getExceptionName());
        anrMap.put("exception.stack", anrData.getStack());
        anrMap.put("exception.snapshots", anrData.getSnapshots());
        anrMap.put("view.id", anrData.viewId);
        anrMap.put("view.name", anrData.viewName);
        anrMap.put("user.id", anrData.userId);
        anrMap.put("user.name", anrData.userName);
        anrMap.put("user.tags", anrData.userTags);
        anrMap.put("properties", anrData.properties);
        anrMap.put("exception.message", anrData.getCausedBy());
        anrMap.put("rum.sampled", true);
        // Network and foreground fields are added only when present, so the event has no null
        // entries for them.
        if (anrData.netModel != null) {
            anrMap.put("net.model", anrData.netModel);
        }
        if (anrData.netIp != null) {
            anrMap.put("net.ip", anrData.netIp);
        }
        if (anrData.inForeground != null) {
            anrMap.put("app.in_foreground", anrData.inForeground);
        }
        TelemetryProvider.report(
                "ANR", anrMap, true, true);
    }

    /**
     * Factory matching the constructor; constructing also makes the new service the SIGQUIT
     * target.
     */
    public static CaptureANRService create(
            Options options, TelemetryProvider telemetryProvider) {
        return new CaptureANRService(options, telemetryProvider);
    }
}
