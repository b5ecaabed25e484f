package com.tordenix.rum.android.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.core.model.network.NetworkData;

/**
 * Keeps the client IP that the config server reports, and tells the network events run on.
 */
public final class ClientIpStore {
    /**
     * Written by save and read from any thread without a lock; null until save is first called.
     */
    private static volatile String ip;

    private ClientIpStore() {
    }

    public static void save(String clientIp) {
        ip = clientIp;
    }

    public static String getIp() {
        return ip;
    }

    /** The active network's type name (such as WIFI or MOBILE, null when offline) and the saved IP. */
    public static NetworkData getNetworkData() {
        // The type stays null when the SDK has no options or context yet, when the service is
        // missing, or when no network is connected. The IP is added either way.
        String type = null;
        Options options = Options.OptionsHolder.getInstance();
        Context context = options != null ? options.getContext() : null;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                type = info.getTypeName();
            }
        }
        return new NetworkData(type, ip);
    }
}
