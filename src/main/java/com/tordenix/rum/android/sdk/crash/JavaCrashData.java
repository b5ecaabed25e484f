/*
 * Holds a Java crash as plain public fields and converts it to and from JSON through SdkUtils.
 * This keeps the crash from the moment it is saved until the start that reports it.
 */
package com.tordenix.rum.android.sdk.crash;

import com.tordenix.rum.android.sdk.util.SdkUtils;

import org.json.JSONException;

/**
 * A Java crash as saved at crash time, with the session, view, user, network and foreground
 * values of that moment, to be reported by the next start.
 */
public class JavaCrashData {
    public String message;
    public String stack;
    public String exceptionName;
    public long threadId;
    public String threadName;
    public long timestamp;
    public String sessionId;
    public String viewId;
    public String viewName;
    public String userId;
    public String userName;
    public String userTags;
    public String properties;
    public String connectionType;
    public String localAddress;
    /**
     * Boxed so an unknown foreground state stays null rather than turning into false.
     */
    public Boolean inForeground;

    public String getMessage() {
        return message;
    }

    public String getStack() {
        return stack;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Unlike AnrInfo.toJson, a JSONException here is swallowed and null is returned, so a caller
     * must handle a null string.
     */
    public String toJson() {
        try {
            return SdkUtils.fieldsToJson(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Parse errors reach the caller as a JSONException.
     */
    public static JavaCrashData fromJson(String json) throws JSONException {
        return SdkUtils.fieldsFromJson(json, new JavaCrashData());
    }
}
