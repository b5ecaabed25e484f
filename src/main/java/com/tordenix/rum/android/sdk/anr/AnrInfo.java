/*
 * Holds one ANR as plain public fields and converts it to and from JSON through SdkUtils, which
 * lets AnrPipeline keep it in SharedPreferences across runs. The getters give the report's view of
 * it: the threads as the stack, the reason as the cause, and CPU plus memory info as the snapshot.
 */
package com.tordenix.rum.android.sdk.anr;

import com.tordenix.rum.android.sdk.util.SdkUtils;

import org.json.JSONException;

/**
 * An ANR as collected: the threads, CPU and memory info, and the session, view, user, network,
 * foreground and sampling values of that moment.
 */
public class AnrInfo {
    public long timestamp;
    public String packageName;
    public int pid;
    public String threads;
    public String reason;
    public String cpuInfo;
    public String memoryInfo;
    public String sessionId;
    public String viewId;
    public String viewName;
    public String userId;
    public String userName;
    public String userTags;
    public String properties;
    public String netModel;
    public String netIp;
    /**
     * Boxed so that the unknown foreground state that AppInfoProvider gives early on can be kept
     * as null.
     */
    public Boolean inForeground;
    public boolean viewSampled;
    public boolean moduleSampled;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCausedBy() {
        return reason;
    }

    public String getExceptionName() {
        return "ANR in " + packageName;
    }

    public String getStack() {
        return threads;
    }

    public String getSnapshots() {
        // A null part shows as the text null. For example, cpuInfo "a" with a null memoryInfo
        // gives "a\nnull".
        return cpuInfo + "\n" + memoryInfo;
    }

    public String toJson() throws JSONException {
        return SdkUtils.fieldsToJson(this).toString();
    }

    public static AnrInfo fromJson(String json) throws JSONException {
        return SdkUtils.fieldsFromJson(json, new AnrInfo());
    }
}
