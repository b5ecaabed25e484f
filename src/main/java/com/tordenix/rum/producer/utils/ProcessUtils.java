/*
 * Works out the name of the running Android process and checks it against the app's main process
 * name. getCurrentProcessName tries Application.getProcessName on API 28 and later. If that gives
 * nothing, it reads /proc/<pid>/cmdline and decodes it with decodeProcessName. The first non-empty
 * result is cached in a static field for later calls. isMainProcess takes the main name from
 * ApplicationInfo.processName, or else the package name, and compares it through isInProcess.
 */
package com.tordenix.rum.producer.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;

public final class ProcessUtils {
    /**
     * Set only after a lookup returns a non-empty name, so a failed lookup is tried again on the
     * next call.
     */
    private static String sProcessName;

    // Reads the name up to the first NUL byte, as stored in /proc/<pid>/cmdline
    public static String decodeProcessName(byte[] src, int size) {
        if (src != null && size > 0) {
            int index;
            // size is clamped to the array length, so an oversized size cannot index past the end;
            // for example, a 1024-byte src with size 2000 scans 1024 bytes.
            for (index = 0, size = Math.min(size, src.length); index < size; ++index) {
                if (src[index] == 0) {
                    break;
                }
            }

            // An index of 0 means the first byte was NUL, so there is no name to return.
            if (index <= 0) {
                return null;
            } else {
                String processName = new String(src, 0, index);
                // Whitespace around the name is dropped; a name made only of spaces becomes empty
                // and yields null.
                processName = processName.trim();
                return TextUtils.isEmpty(processName) ? null : processName;
            }
        } else {
            return null;
        }
    }

    public static boolean isInProcess(Context context, String processName) {
        if (context != null && !TextUtils.isEmpty(processName)) {
            String currentProcessName = getCurrentProcessName(context);
            // A null or empty current name never matches, even if processName is set.
            return !TextUtils.isEmpty(currentProcessName) && TextUtils.equals(processName, currentProcessName);
        } else {
            return false;
        }
    }

    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        } else {
            String mainProcessName = getMainProcessName(context);
            return isInProcess(context, mainProcessName);
        }
    }

    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(sProcessName)) {
            return sProcessName;
        }
        String currentProcessName = getProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            sProcessName = currentProcessName;
            return sProcessName;
        }
        currentProcessName = getProcessNameViaLinuxFile();
        if (!TextUtils.isEmpty(currentProcessName)) {
            sProcessName = currentProcessName;
            return sProcessName;
        }
        return null;

    }

    private static String getMainProcessName(Context context) {
        String processName = null;
        ApplicationInfo appInfo = context.getApplicationInfo();
        // The package name is used when the manifest gives no processName, or an empty one.
        if (appInfo != null && !TextUtils.isEmpty(appInfo.processName)) {
            processName = appInfo.processName;
        } else {
            processName = context.getPackageName();
        }
        return processName;
    }

    private static String getProcessNameByApplication() {
        // Application.getProcessName exists only from API 28 (P), so older devices get null and
        // the caller falls back to the /proc file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    private static String getProcessNameViaLinuxFile() {
        String procFile = "/proc/" + android.os.Process.myPid() + "/cmdline";
        FileInputStream is = null;
        // The file is read with a single call into 1024 bytes, so a longer command line is cut at
        // that length.
        byte[] buffer = new byte[1024];
        int size = 0;
        try {
            is = new FileInputStream(procFile);
            // read returns -1 on an empty file, which decodeProcessName treats like size 0 and
            // turns into null.
            size = is.read(buffer);
        } catch (Exception e) {
            // Any failure to open or read the file leaves size 0, so the result is null.
            size = 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return decodeProcessName(buffer, size);
    }

}
