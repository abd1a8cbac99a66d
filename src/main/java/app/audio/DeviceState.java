package app.audio;

import network.NetworkSettings;

/**
 * The receiver settings model: what the drivers send to the receiver and what they learn from it.
 */
public class DeviceState {
    // ---- instance side (receiver link) ----
    public int navMode;
    public int navFlags;
    public int fixMode;
    public int assistFlags;
    public int minElevation = 10;
    public float positionDop = 25.0f;
    public float timeDop = 25.0f;
    public float positionAccuracy = 100.0f;
    public float timeAccuracy = 350.0f;
    // bits of the bridge firmware's message output request (TimeUpdate flags)
    public int messageMask;
    public final ServerSettings serverSettings = new ServerSettings();
    public final ConfigSettings config = new ConfigSettings();
    public final NavState nav = new NavState();

    public int getMessageMask() {
        return this.messageMask;
    }

    // text the receiver's own NTRIP client sends to the caster on connecting (a GGA position)
    public NavState getInitData() {
        return this.nav;
    }

    // NTRIP endpoints for the receiver's own client, primary and secondary
    public static class ServerSettings {
        // the receiver works as NTRIP server (base) rather than client
        public boolean serverMode;
        // use host names as given, without resolving them to addresses first
        public boolean skipLookup;
        public String host = "";
        public int port = 2101;
        public String mountPoint = "";
        public String password = "";
        public String secondaryHost = "";
        public int secondaryPort = 2101;
        public String secondaryMountPoint = "";
        public String secondaryUser = "";
        public String secondaryPassword = "";

        public boolean isActive() {
            return this.serverMode;
        }
    }

    public static class TcpServer {
        public String address = "";
        public int port;
    }

    public static class ConfigSettings {
        // GNSS systems in use, one bit each
        public int gnssMask = 0xFF;
        public boolean extendedMode;
        public final NetworkSettings network = new NetworkSettings();
        public final TcpServer tcpServer = new TcpServer();
    }

    // ---- end of instance side ----
}
