/*
 * Loads the native crash library once through a replaceable loader and starts the native handler
 * on a directory. It later turns the .dmp files in that directory into crash records or deletes
 * them. The static loaded flag and loader are shared by every caller. initialize must run before
 * listCrashes, because listCrashes calls a native method that needs the loaded library.
 */
package com.tordenix.rum.capture.nativecrash;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BreakpadInit {
    public static final String TAG = "NativeCrash";
    /**
     * Set only after a load succeeds, so a failed load is tried again on the next initialize call.
     */
    public static volatile boolean loaded = false;
    public static LibraryLoader loader = new SystemLibraryLoader();

    /**
     * A null loader is ignored and the current one is kept.
     */
    public static void setLoader(LibraryLoader loader) {
        if (loader != null) {
            BreakpadInit.loader = loader;
        }
    }

    public static void resetLoaded() {
        BreakpadInit.loaded = false;
    }

    public static void resetLoader() {
        BreakpadInit.loader = new SystemLibraryLoader();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns null for an empty path or when listFiles gives null, as for a missing directory.
     * Otherwise it returns one record per .dmp file that the native parser accepts, skipping null
     * results.
     */
    public static List<NativeCrashInfo> listCrashes(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File baseDir = new File(path);
        File[] dmpFiles = baseDir.listFiles((dir, name) -> name.endsWith(".dmp"));
        if (dmpFiles == null) {
            return null;
        }
        List<NativeCrashInfo> crashInfo = new ArrayList<>();
        for (File file : dmpFiles) {
            NativeCrashInfo nativeCrashInfo = minidumpCallback(path + "/" + file.getName());
            if (nativeCrashInfo != null) {
                crashInfo.add(nativeCrashInfo);
            }
        }
        return crashInfo;
    }

    /**
     * Returns true when there is nothing to delete. It stops at the first file that cannot be
     * deleted, so later files stay.
     */
    public static boolean deleteDumps(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        File baseDir = new File(path);
        File[] dmpFiles = baseDir.listFiles((dir, name) -> name.endsWith(".dmp"));
        if (dmpFiles == null) {
            return true;
        }
        for (File file : dmpFiles) {
            if (!file.delete()) {
                return false;
            }
        }
        return true;
    }

    public static void initialize(String path) {
        if (!loaded) {
            try {
                loader.loadLibrary("rum-native-core");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                LogUtils.error(TAG, "loadLibrary breakpad-core error: " + e.getMessage());
                // Rethrown so the caller sees the failure; the native setup below is then skipped.
                throw e;
            }
        }
        // Runs on every call, even when the library was already loaded.
        initBreakpadNative(path);
    }

    private static native NativeCrashInfo minidumpCallback(String dumpPath);

    private static native void initBreakpadNative(String path);

    public interface LibraryLoader {
        void loadLibrary(String name) throws UnsatisfiedLinkError;
    }

    public static class SystemLibraryLoader implements LibraryLoader {
        public SystemLibraryLoader() {
        }

        @Override
        public void loadLibrary(String name) throws UnsatisfiedLinkError {
            System.loadLibrary(name);
        }
    }
}
