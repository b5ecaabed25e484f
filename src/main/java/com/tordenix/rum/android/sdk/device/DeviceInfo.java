package com.tordenix.rum.android.sdk.device;

/**
 * This device as the SDK knows it.
 */
public class DeviceInfo {
    /**
     * Made by ContextHelper, which stores it so it stays the same across starts.
     */
    private final String deviceId;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
