/*
 * Records uncaught Java exceptions by installing itself as both the process-wide default handler
 * and the main thread's own handler, then forwards every crash to whichever handler was there
 * before. When crash capture is enabled and sampled, the crash is turned into JavaCrashData and
 * written synchronously to SharedPreferences, because the process is expected to die right after.
 * On a later install, that stored crash is read back, sent through TelemetryProvider.reportEvent
 * and deleted. The two saved original handlers and the installed flag are shared by install,
 * uninstall and the crash path. crashLock and the handlingCrash ThreadLocal keep concurrent and
 * nested crashes from recording twice.
 */
package com.tordenix.rum.capture.javacrash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tordenix.rum.android.sdk.app.AppInfoProvider;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.crash.CrashSampling;
import com.tordenix.rum.android.sdk.crash.JavaCrashData;
import com.tordenix.rum.android.sdk.crash.JavaCrashEvent;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.network.ClientIpStore;
import com.tordenix.rum.android.sdk.pipeline.CapturePipeline;
import com.tordenix.rum.android.sdk.pipeline.SamplingPolicy;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.view.ViewHolder;
import com.tordenix.rum.core.model.network.NetworkData;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

import util.AttributeMap;

public class CaptureJavaCrashPipeline extends CapturePipeline<JavaCrashEvent> implements Thread.UncaughtExceptionHandler {
    /**
     * Per-thread flag that is true only while this thread is inside uncaughtException.
     * ReentrantLock lets the holding thread take the lock again, so a nested call on the same
     * thread gets past tryLock and is stopped by this flag instead.
     */
    public final ThreadLocal<Boolean> handlingCrash = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return false;
        }
    };
    /**
     * Captured on the first installHandler call and kept afterwards; stays null if the process had
     * no default handler.
     */
    public Thread.UncaughtExceptionHandler originalDefaultHandler;
    /**
     * Thread.getUncaughtExceptionHandler returns the thread's ThreadGroup when no explicit handler
     * is set, so this may hold the group rather than a real handler.
     */
    public Thread.UncaughtExceptionHandler originalMainHandler;
    /**
     * Guards the whole crash path so that only one thread at a time saves a crash.
     */
    public final Lock crashLock = new ReentrantLock();
    /**
     * Volatile so an install or uninstall done on one thread is seen by a crashing thread.
     */
    public volatile boolean installed = false;

    public static String javaCrashName = "javaCrash";
    /**
     * Resolved once at construction from the main Looper and compared by identity throughout.
     */
    public final Thread mainThread = Looper.getMainLooper().getThread();

    public CaptureJavaCrashPipeline(Options initialOptions, TelemetryProvider provider) {
        super(initialOptions, provider);
    }

    // Last resort when no original handler is available: the main thread terminates the process
    public final void handleFatal(Thread t, Throwable e) {
        e.printStackTrace();
        if (t == mainThread) {
            System.exit(10);
        }
    }

    public void sendCrashData(JavaCrashData crash) {
        sendCrashEvent(crash);
    }

    /**
     * Restores each saved handler only if this instance is still the current one, so a handler set
     * later by other code stays in its chain. installed becomes false even when a restore was
     * skipped, but stays true if an exception escapes before that point.
     */
    public final void uninstallHandler() {
        if (!installed) {
            LogUtils.debug(javaCrashName, "Handler not installed, nothing to remove");
            return;
        }

        try {
            if (originalDefaultHandler != null) {
                Thread.UncaughtExceptionHandler currentGlobalHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (currentGlobalHandler == this) {
                    LogUtils.info(javaCrashName, "Restoring original global handler: " + originalDefaultHandler.getClass().getName());
                    Thread.setDefaultUncaughtExceptionHandler(originalDefaultHandler);
                } else {
                    LogUtils.warn(javaCrashName, "Current global handler is not this instance (expected: " + 
                        getClass().getName() + ", actual: " + 
                        (currentGlobalHandler != null ? currentGlobalHandler.getClass().getName() : "null") + 
                        "). Another handler may have been installed after us. Not restoring to avoid breaking the chain.");
                }
            } else {
                LogUtils.warn(javaCrashName, "Original global handler is null, cannot restore");
            }

            if (originalMainHandler != null) {
                try {
                    if (mainThread.getUncaughtExceptionHandler() == this) {
                        LogUtils.info(javaCrashName, "Restoring original main thread handler: " + originalMainHandler.getClass().getName());
                        mainThread.setUncaughtExceptionHandler(originalMainHandler);
                    } else {
                        LogUtils.warn(javaCrashName, "Current main thread handler is not this instance. Another handler may have been installed. Not restoring.");
                    }
                } catch (Exception e) {
                    LogUtils.error(javaCrashName, "Failed to restore main thread handler: " + e.getMessage());
                }
            } else {
                LogUtils.debug(javaCrashName, "Original main thread handler is null, nothing to restore");
            }

            installed = false;
            LogUtils.info(javaCrashName, "Handler removal completed");
        } catch (Throwable t) {
            LogUtils.error(javaCrashName, "Error during handler removal: " + t.getMessage());
        }
    }

    /**
     * If the process had no default handler, originalDefaultHandler stays null and is captured
     * again on each call. After an uninstall that could not restore anything, it may then capture
     * this instance, and the check below stops a self-loop.
     */
    public void installHandler() {
        if (originalDefaultHandler == null) {
            originalDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            originalMainHandler = mainThread.getUncaughtExceptionHandler();
        }

        if (originalDefaultHandler == this) {
            LogUtils.warn(javaCrashName, "Already installed as global handler, skipping re-installation");
            return;
        }

        LogUtils.info(javaCrashName, "Saved original global handler: " + (originalDefaultHandler != null ? originalDefaultHandler.getClass().getName() : "null"));
        LogUtils.info(javaCrashName, "Saved original main thread handler: " + (originalMainHandler != null ? originalMainHandler.getClass().getName() : "null"));

        // A different instance of this same class already being global means crashes are already
        // recorded, so this one stays uninstalled and does not load the saved crash.
        if (originalDefaultHandler != null && originalDefaultHandler.getClass() == this.getClass()) {
            LogUtils.warn(javaCrashName, "Detected another CaptureJavaCrashPipeline in handler chain. " +
                "The existing handler will continue to work. Skipping installation to avoid duplicate crash capture.");
            return;
        }

        Thread.setDefaultUncaughtExceptionHandler(this);
        LogUtils.info(javaCrashName, "Global UncaughtExceptionHandler set");

        try {
            // A failure here is only logged; the global handler is still in place and installed is
            // still set to true.
            mainThread.setUncaughtExceptionHandler(this);
            LogUtils.info(javaCrashName, "Main thread UncaughtExceptionHandler set");
        } catch (Exception e) {
            LogUtils.error(javaCrashName, "Failed to set main thread handler: " + e.getMessage());
        }

        installed = true;
        // Reports a crash persisted by an earlier run, now that the handlers are set.
        loadSavedCrash();
    }

    /**
     * Returns true whether or not a handler was actually removed.
     */
    public boolean stopCapture() {
        LogUtils.info(javaCrashName, "Crash capture stopped. Removing handler from exception handler chain.");
        uninstallHandler();
        return true;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only one thread records a crash; the others go straight to the original handler
        if (!crashLock.tryLock()) {
            Log.w(javaCrashName, "Another thread is handling crash, forwarding to original handler");
            if (originalDefaultHandler != null && originalDefaultHandler != this) {
                originalDefaultHandler.uncaughtException(t, e);
            } else {
                handleFatal(t, e);
            }
            return;
        }

        try {
            if (handlingCrash.get()) {
                Log.w(javaCrashName, "Reentrant call detected! Breaking circular reference and terminating process.");
                handleFatal(t, e);
                return;
            }

            handlingCrash.set(true);

            try {
                boolean enabled = enabled();
                LogUtils.debug(javaCrashName, "enabled : " + enabled);
                if (enabled) {
                    // A null policy counts as not sampled. The crash is then not saved but is
                    // still forwarded below.
                    SamplingPolicy policy = CrashSampling.policy;
                    if (policy == null || !policy.shouldSampleEvent()) {
                        Log.d(javaCrashName, "JavaCrash not sampled, skip");
                        enabled = false;
                    }
                }

                if (enabled) {
                    // Errors while building or saving the crash are swallowed so that forwarding
                    // to the original handler always follows.
                    try {
                        JavaCrashEvent crashEvent = new JavaCrashEvent(t, e);
                        saveCrash(crashEvent);
                    } catch (Throwable throwable) {
                        Log.e(javaCrashName, "Error capturing crash: " + throwable.getMessage(), throwable);
                    }
                } else {
                    Log.d(javaCrashName, "Crash capture disabled or not sampled, forwarding to original handler");
                }

                try {
                    // The main thread's own handler takes precedence over the global one, since
                    // the main thread may have had a dedicated handler at install time. A main
                    // thread without one reports its ThreadGroup, which would forward back here.
                    if (t == mainThread && originalMainHandler != null && originalMainHandler != this
                            && originalMainHandler != mainThread.getThreadGroup()) {
                        Log.d(javaCrashName, "Calling original main thread handler");
                        originalMainHandler.uncaughtException(t, e);
                    } else if (originalDefaultHandler != null && originalDefaultHandler != this) {
                        if (t == mainThread) {
                            Log.d(javaCrashName, "Main thread handler is null, calling global handler");
                        } else {
                            Log.d(javaCrashName, "Calling original global handler");
                        }
                        originalDefaultHandler.uncaughtException(t, e);
                    } else {
                        // No usable prior handler: the main thread exits and other threads just
                        // print the trace.
                        Log.d(javaCrashName, "No original handler available, using system default");
                        handleFatal(t, e);
                    }
                    // Runs only if the forwarded handler returns. It puts the prior handlers back
                    // so that a later crash goes straight to them.
                    try {
                        uninstallHandler();
                        Log.d(javaCrashName, "Handler removed before calling original handler");
                    } catch (Throwable throwable) {
                        Log.e(javaCrashName, "Error removing handler: " + throwable.getMessage(), throwable);
                    }
                } catch (Throwable throwable) {
                    // If the original handler throws, the crash still gets the fatal fallback so
                    // the main thread does not survive an unhandled error.
                    Log.e(javaCrashName, "Error in original handler: " + throwable.getMessage(), throwable);
                    handleFatal(t, e);
                }
            } finally {
                // Resets the flag to its initial false for this thread after every pass, including
                // early exits.
                handlingCrash.remove();
            }
        } finally {
            try {
                // Unlocks in finally so a failure anywhere above cannot leave other crashing
                // threads forwarding forever.
                crashLock.unlock();
            } catch (IllegalMonitorStateException ex) {
                Log.w(javaCrashName, "Failed to unlock crash lock: " + ex.getMessage());
            }
        }
    }

    /**
     * Turns stored crash data into a flat attribute map for TelemetryProvider. exception.caused_by
     * and exception.message both carry the throwable's message. rum.sampled is always true,
     * because only sampled crashes are saved. Network and foreground attributes are added only
     * when present, so a crash saved without network data has no net.model or net.ip keys.
     */
    public final void sendCrashEvent(JavaCrashData eventData) {
        AbstractMap attributes = new AttributeMap(2);
        attributes.put("session.id", eventData.getSessionId());
        attributes.put("timestamp", eventData.getTimestamp());
        attributes.put("event_type", "exception");
        attributes.put("exception.escaped", false);
        attributes.put("exception.type", "crash");
        attributes.put("exception.subtype", "java");
        attributes.put("exception.caused_by", eventData.getMessage());
        attributes.put("exception.name", eventData.getExceptionName());
        attributes.put("exception.stack", eventData.getStack());
        attributes.put("exception.thread_id", eventData.getThreadId());
        attributes.put("thread.name", eventData.getThreadName());
        attributes.put("view.id", eventData.viewId);
        attributes.put("view.name", eventData.viewName);
        attributes.put("user.id", eventData.userId);
        attributes.put("user.name", eventData.userName);
        attributes.put("user.tags", eventData.userTags);
        attributes.put("properties", eventData.properties);
        attributes.put("exception.message", eventData.getMessage());
        attributes.put("rum.sampled", true);

        if (eventData.connectionType != null) {
            attributes.put("net.model", eventData.connectionType);
        }
        if (eventData.localAddress != null) {
            attributes.put("net.ip", eventData.localAddress);
        }
        if (eventData.inForeground != null) {
            attributes.put("app.in_foreground", eventData.inForeground);
        }

        TelemetryProvider.reportEvent("JavaCrash", attributes, true, true);
    }

    public void resendSavedCrash() {
        loadSavedCrash();
    }

    // Reports a crash that was persisted before the process died, then clears it
    public final void loadSavedCrash() {
        Context context = JavaCrashEvent.getContext();
        if (context == null) {
            LogUtils.warn(javaCrashName, "getCrashJSONFile: Context is null");
            return;
        }

        SharedPreferences shared = context.getSharedPreferences(JavaCrashEvent.getStoragePrefix() + "_rum", Context.MODE_PRIVATE);
        if (shared != null) {
            String crashJsonString = shared.getString("localJavaCrash", null);
            if (!TextUtils.isEmpty(crashJsonString)) {
                try {
                    JavaCrashData crash = JavaCrashData.fromJson(crashJsonString);
                    if (crash != null) {
                        sendCrashEvent(crash);
                        shared.edit().remove("localJavaCrash").apply();
                    }
                } catch (Exception e) {
                    LogUtils.error(javaCrashName, "Error parsing javaCrash data: " + e.getMessage(), e);
                }
            }
        } else {
            LogUtils.error(javaCrashName, "getCrashJSONFile error SharedPreferences is null");
        }
    }

    public void captureCrash(JavaCrashEvent crashEvent) {
        saveCrash(crashEvent);
    }

    // Persists the crash synchronously so it can be reported on the next start
    public final void saveCrash(JavaCrashEvent crashEvent) {
        long timestamp = Clock.now();
        JavaCrashData crash = new JavaCrashData();
        crash.message = crashEvent.getThrowable().getMessage();
        // Stack frames are kept as a JSON array string and passed unchanged to the exception.stack
        // attribute.
        crash.stack = new JSONArray(Arrays.asList(crashEvent.getStackFrames())).toString();
        crash.exceptionName = crashEvent.getThrowable().getClass().getName();
        crash.threadId = crashEvent.getThread().getId();
        crash.threadName = crashEvent.getThread().getName();
        crash.timestamp = timestamp;
        // Session, view, user and properties are copied as they stand at crash time, since they
        // may be gone by the time the crash is reported.
        crash.sessionId = SdkRuntime.sessionId;
        crash.viewId = ViewHolder.currentViewId();
        crash.viewName = ViewHolder.viewName;
        crash.userId = Options.OptionsHolder.getInstance().getUserId();
        crash.userName = Options.OptionsHolder.getInstance().getUserName();
        crash.userTags = Options.OptionsHolder.getInstance().getUserTags();
        crash.properties = Options.OptionsHolder.getInstance().getProperties();

        // With no network data both fields stay null, and sendCrashEvent then leaves out the net
        // attributes.
        NetworkData networkData = ClientIpStore.getNetworkData();
        if (networkData != null) {
            crash.connectionType = networkData.getConnectionType();
            crash.localAddress = networkData.getLocalAddress();
        }

        crash.inForeground = AppInfoProvider.isInForeground();

        String crashString = crash.toJson();
        // Without a context the crash data is built but not stored, so nothing is reported later.
        Context context = JavaCrashEvent.getContext();
        if (context == null) {
            LogUtils.warn(javaCrashName, "addCrashJSONFile: Context is null");
            return;
        }

        SharedPreferences shared = context.getSharedPreferences(JavaCrashEvent.getStoragePrefix() + "_rum", Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("localJavaCrash", crashString);
            // commit writes synchronously, unlike apply, which writes in the background. That
            // matters here, because the forwarded handler may end the process right after this
            // returns.
            editor.commit();
        } else {
            LogUtils.error(javaCrashName, "save local javaCrash failed");
        }
    }
}
