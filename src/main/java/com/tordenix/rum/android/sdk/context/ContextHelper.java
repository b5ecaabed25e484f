/*
 * Gives a DeviceInfo whose id is read from the SDK's SharedPreferences, named by the options'
 * prefix plus _rum. On first use the id is made as a random UUID and stored.
 */
package com.tordenix.rum.android.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.options.Options;

import java.util.UUID;

/**
 * Gives the device's info; the device id is made once and kept in the SDK's SharedPreferences.
 */
public class ContextHelper {
    private static final String DEVICE_ID_KEY = "device.id";
    private final Context context;

    private ContextHelper(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ContextHelper getInstance(Context context) {
        return new ContextHelper(context);
    }

    public DeviceInfo getDeviceInfo() {
        // getInstance makes a new helper on each call, so the lock is on the class. Two threads in
        // this process thus cannot both find no id and store different UUIDs.
        synchronized (ContextHelper.class) {
            return new DeviceInfo(deviceId());
        }
    }

    private String deviceId() {
        // If no options are set, getInstance gives null and getPrefix throws a
        // NullPointerException.
        SharedPreferences prefs = context.getSharedPreferences(
                Options.OptionsHolder.getInstance().getPrefix() + "_rum", Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences hold the id at
            // once for the next read.
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }
}
