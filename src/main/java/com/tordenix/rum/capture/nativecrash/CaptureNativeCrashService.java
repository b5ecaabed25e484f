/*
 * Reports native crashes left by the previous run. Install and config-change work is queued on one
 * single-thread executor, so the tasks run in order. Install creates the crash directory and
 * starts the native handler. It then reports each stored dump that passes the view and module
 * flags in SharedPreferences, deletes the dumps, and draws a new module flag for the next run.
 * Reading, deleting and handler setup go through a replaceable CrashStore, which by default calls
 * BreakpadInit.
 */
package com.tordenix.rum.capture.nativecrash;

import android.content.Context;
import android.content.SharedPreferences;

import util.AttributeMap;

import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.util.SdkUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Capture native crash exception service
 * <p>
 * 1. Collect native crash;
 * 2. Report after the sampling check is passed.
 */
public class CaptureNativeCrashService extends BaseCaptureService {
    // Default implementation of the bottom read and delete crash files
    public static final CrashStore DEFAULT_STORE = new CrashStore() {
        // The default store calls BreakpadInit directly, so loadCrashes may return null and
        // install may throw UnsatisfiedLinkError; installNativeCrashHandler catches that error.
        @Override
        public List<NativeCrashInfo> loadCrashes(String crashDir) {
            return BreakpadInit.listCrashes(crashDir);
        }

        @Override
        public boolean deleteCrashes(String crashDir) {
            return BreakpadInit.deleteDumps(crashDir);
        }

        @Override
        public void install(String crashDir) {
            BreakpadInit.initialize(crashDir);
        }
    };
    public static final String TAG = "CaptureNativeCrashService";
    public final Context context;
    /**
     * One worker thread runs the install and sampling tasks in the order they are submitted. Its
     * threads come from createCrashThread, so an error that escapes a task is logged.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor(CaptureNativeCrashService::createCrashThread);
    public CrashStore crashStore = DEFAULT_STORE;

    public CaptureNativeCrashService(Options options, TelemetryProvider provider) {
        super(options, provider);
        this.context = options.getContext();
    }

    public static CaptureNativeCrashService create(Options options, TelemetryProvider provider) {
        return new CaptureNativeCrashService(options, provider);
    }

    public void setExecutor(ExecutorService executor) {
        if (executor != null) {
            this.executor = executor;
        }
    }

    public void setCrashStore(CrashStore crashStore) {
        // This setter never stores null; a null argument falls back to DEFAULT_STORE.
        this.crashStore = crashStore != null ? crashStore : DEFAULT_STORE;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String captureType() {
        return "crash";
    }

    @Override
    public String captureName() {
        return "native_crash";
    }

    @Override
    public void onCaptureConfigChanged(CollectorConfig config) {
        super.onCaptureConfigChanged(config);
        // Recomputes and stores the module flag on every config change, overwriting the decision
        // stored at install. It runs on the install thread, after a queued install has reported
        // the last session's crashes.
        try {
            executor.execute(() -> saveModuleSampling(config));
        } catch (Throwable error) {
            // Reached when execute rejects the task, for example after onUninstall has shut the
            // executor down. The stored flag then keeps its old value.
            LogUtils.error(TAG, "Failed to schedule native crash sampling task: %s", error.getMessage());
        }
    }

    @Override
    public void onInstall(CollectorConfig config) {
        LogUtils.info(TAG, "start install");
        try {
            // Only queues the task, so onInstall returns at once. The work runs after any task
            // queued before it.
            executor.execute(() -> installNativeCrashHandler(config));
        } catch (Throwable error) {
            LogUtils.error(TAG, "Failed to schedule native crash install task: %s", error.getMessage());
        }
        LogUtils.info(TAG, "end install");
    }

    @Override
    public void onUninstall(CollectorConfig config) {
        LogUtils.info(TAG, "start uninstall");
        if (executor != null) {
            // shutdown lets already queued tasks finish but makes later execute calls throw;
            // onInstall and onCaptureConfigChanged catch and log that.
            executor.shutdown();
        }
        LogUtils.info(TAG, "end uninstall");
    }

    private void installNativeCrashHandler(CollectorConfig config) {
        try {
            // The path is the files dir, then the OptionsHolder prefix, then /crash; prefix app
            // gives <filesDir>/app/crash. mkdirs is tried only when the directory is missing,
            // because it returns false for one that already exists.
            File crashDir = new File(context.getFilesDir(), Options.OptionsHolder.getInstance().getPrefix() + "/crash");
            if (!crashDir.exists() && !ensureDirectory(crashDir, 3)) {
                LogUtils.error(TAG, "Failed to create crash directory after max retries");
                // Returning here skips both the handler setup and the saving of a new module flag,
                // so the previous run's flag stays.
                return;
            }

            String filePath = crashDir.getAbsolutePath();
            // If install throws, the catch below ends the task, so no crashes are processed and no
            // flag is saved.
            crashStore.install(filePath);
            // The crashes of the last session are judged by the flag stored in that session, so
            // this session's flag is stored only after them.
            boolean success = processCrashes(filePath, 3, 500L);
            saveModuleSampling(config);
            if (!success) {
                LogUtils.error(TAG, "Failed to process native crash after max retries.");
            }
        } catch (Throwable error) {
            // Catching everything keeps the worker thread alive for tasks queued later.
            LogUtils.error(TAG, "Native crash install task failed: %s", error.getMessage());
        }
    }

    /**
     * Makes up to maxRetry + 1 mkdirs attempts and sleeps one second after each failed one,
     * including the last; maxRetry 3 gives 4 attempts and up to 4 s. Other errors are retried
     * without sleeping. An interrupt restores the flag and gives up.
     */
    public final boolean ensureDirectory(File dir, int maxRetry) {
        for (int i = 0; i <= maxRetry; i++) {
            try {
                if (dir.mkdirs()) {
                    return true;
                }
                LogUtils.error(TAG, "create crash dir failed");
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                LogUtils.error(TAG, "Interrupted while creating directory");
                return false;
            } catch (Throwable error) {
                LogUtils.error(TAG, "Error creating crash directory: %s", error.getMessage());
            }
        }
        return false;
    }

    /**
     * Each attempt loads, reports and deletes. Only an exception from loading or deleting starts a
     * retry: a single failed report is logged and skipped, and a failed delete still counts as
     * success. With maxRetry 3 and 500 ms there are up to 4 attempts and 1.5 s of sleep. An
     * interrupt stops early and returns false.
     */
    public final boolean processCrashes(String crashDir, int maxRetry, long retryDelay) {
        boolean success = false;
        for (int i = 0; !success && i <= maxRetry; i++) {
            try {
                List<NativeCrashInfo> crashes = crashStore.loadCrashes(crashDir);
                if (crashes != null && !crashes.isEmpty()) {
                    for (NativeCrashInfo crash : crashes) {
                        try {
                            reportCrash(crash);
                        } catch (Throwable error) {
                            LogUtils.error(TAG, "Failed to replay native crash event: %s", error.getMessage());
                        }
                    }
                }

                boolean deleted = crashStore.deleteCrashes(crashDir);
                if (!deleted) {
                    LogUtils.error(TAG, "Failed to delete crash files: " + crashDir);
                }
                success = true;
            } catch (Throwable error) {
                LogUtils.error(TAG, "Error occurred during async native crash handling, retrying: %d, error: %s", i, error.getMessage());
                if (i < maxRetry) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Both flags default to true when missing, so a run with no stored flags reports every crash.
     * The view flag is read here, but this class never writes it.
     */
    public void reportCrash(NativeCrashInfo crash) {
        String prefix = options.getPrefix();
        SharedPreferences prefs = context.getSharedPreferences(prefix + "_rum", Context.MODE_PRIVATE);

        // Check if View was sampled
        boolean viewSampled = prefs.getBoolean("last_view_sampled", true);
        if (!viewSampled) {
            LogUtils.debug(TAG, "NativeCrash: View not sampled at crash time, skip");
            return;
        }

        // Check if Module was sampled (based on SharedPreferences saved at startup)
        boolean moduleSampled = prefs.getBoolean("last_native_crash_module_sampled", true);
        if (!moduleSampled) {
            LogUtils.debug(TAG, "NativeCrash: Module not sampled at crash time, skip");
            return;
        }

        LogUtils.debug(TAG, "NativeCrash: viewSampled=true, moduleSampled=true (both from SharedPreferences), will report");

        Map<String, Object> tags = new AttributeMap(3);
        // The dump stamp is multiplied by 1000 in long arithmetic, so 5 becomes 5000.
        tags.put("timestamp", crash.getTimeDateStamp() * 1000L);
        tags.put("event_type", "exception");
        tags.put("exception.escaped", false);
        tags.put("exception.type", "crash");
        tags.put("exception.subtype", "native");
        tags.put("exception.caused_by", crash.getCrashReason());
        tags.put("exception.name", crash.getCrashReason());
        // Stack traces are stored as a JSON array string. The view, session, user and network
        // fields below are read from the options at report time.
        tags.put("exception.stack", new JSONArray(crash.getStackTraces()).toString());
        tags.put("exception.thread_id", crash.getRequestingThread());
        tags.put("exception.message", crash.getCrashReason());
        tags.put("thread.name", crash.getRequestingThread());
        tags.put("view.id", options.getViewId());
        tags.put("view.name", options.getViewName());
        tags.put("session.id", options.getSessionId());
        tags.put("user.id", options.getUserId());
        tags.put("user.name", options.getUserName());
        tags.put("user.tags", options.getUserTags());
        tags.put("properties", options.getProperties());
        tags.put("net.ip", options.getNetIp());
        tags.put("net.model", options.getNetModel());
        // When the value is unknown the key is left out, not stored as null.
        if (options.getAppInForeground() != null) {
            tags.put("app.in_foreground", options.getAppInForeground());
        }

        tags.put("rum.sampled", true);
        TelemetryProvider.reportEvent("NativeCrash", tags, true, true);
    }

    /**
     * Save module sampling rate and result
     *
     * @param config Collector configuration
     */
    public final void saveModuleSampling(CollectorConfig config) {
        // Any failure is logged and swallowed, which leaves the previously stored flag in place.
        try {
            // 1. Get module sampling rate from configuration, use 100.0 (full sampling) if there is no configuration
            double moduleSamplingRate = 100.0;
            // A null config keeps the full rate of 100.0; a configured rate is used as given.
            if (config != null) {
                moduleSamplingRate = config.getSamplingRate();
            }

            // 2. Calculate sampling result
            boolean sampleResult = SdkUtils.isSampled(moduleSamplingRate);

            // 3. Save sampling result to SharedPreferences, keyed by prefix
            String prefix = options.getPrefix();
            SharedPreferences prefs = context.getSharedPreferences(prefix + "_rum", Context.MODE_PRIVATE);
            // apply writes asynchronously, so the value is visible in memory at once but may reach
            // disk later.
            prefs.edit().putBoolean("last_native_crash_module_sampled", sampleResult).apply();

            LogUtils.debug(TAG, "Native crash module sampling saved: rate=%.2f, sampled=%b",
                    moduleSamplingRate, sampleResult);
        } catch (Throwable error) {
            LogUtils.error(TAG, "Failed to save native crash module sampling: %s", error.getMessage());
        }
    }

    /**
     * Thread factory for the executor. Its uncaught-exception handler logs a fixed message.
     */
    public static Thread createCrashThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.setUncaughtExceptionHandler(CaptureNativeCrashService::logUncaughtException);
        return thread;
    }

    public static void logUncaughtException(Thread thread, Throwable error) {
        LogUtils.error(TAG, "Uncaught exception in native crash service");
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Native crash storage abstract, each add and delete corresponding implementation
     */
    public interface CrashStore {
        /**
         * May return null, which processCrashes treats as no crashes.
         */
        List<NativeCrashInfo> loadCrashes(String dir);

        /**
         * A false result is logged by processCrashes but does not start a retry.
         */
        boolean deleteCrashes(String dir);

        void install(String dir);
    }
}
