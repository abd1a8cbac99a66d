package app.net;

/**
 * The address of a device on its own Wi-Fi network (host and TCP port) that a MultiEventHandler
 * of a kind without its own setup is created for.
 */
public final class NetworkAddress {
    public final String host;
    public final int port;

    public NetworkAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
