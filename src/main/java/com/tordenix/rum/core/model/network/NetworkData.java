package com.tordenix.rum.core.model.network;

/**
 * The network at one moment: the active connection's type and the client IP.
 */
public class NetworkData {
    private final String connectionType;
    /**
     * Holds the client IP at that moment.
     */
    private final String localAddress;

    public NetworkData(String connectionType, String localAddress) {
        this.connectionType = connectionType;
        this.localAddress = localAddress;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getLocalAddress() {
        return localAddress;
    }
}
