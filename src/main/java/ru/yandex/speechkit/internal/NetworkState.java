package ru.yandex.speechkit.internal;

/**
 * Whether the network is reachable, with a description of the active network.
 */
public final class NetworkState {
    public final boolean isConnected;
    /**
     * Both fields are final and set only by the constructor.
     */
    public final String description;

    public NetworkState(final boolean isConnected, final String description) {
        this.isConnected = isConnected;
        this.description = description;
    }
}
