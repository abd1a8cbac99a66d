package app.audio;

import java.util.Locale;

/**
 * The receiver's navigation state as the app keeps it: its last known position (degrees, metres).
 */
public class NavState {
    public double latitude;
    public double longitude;
    public double altitude;

    public boolean isValid() {
        return this.latitude != 0.0D || this.longitude != 0.0D;
    }

    // The position as an NMEA GGA sentence with checksum, or "" while it is unknown.
    public String asString() {
        if (!isValid()) {
            return "";
        }
        double aLat = Math.abs(this.latitude);
        double aLon = Math.abs(this.longitude);
        int dLat = (int) aLat;
        int dLon = (int) aLon;
        String body = String.format(Locale.US, "GPGGA,000000.00,%02d%08.5f,%s,%03d%08.5f,%s,1,12,1.0,%.3f,M,0.000,M,,",
                dLat, (aLat - dLat) * 60.0D, this.latitude < 0 ? "S" : "N",
                dLon, (aLon - dLon) * 60.0D, this.longitude < 0 ? "W" : "E", this.altitude);
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    // from svc: the NTRIP settings the service uses
    // 0 off, 1 client, 2 server
    public int mode;
    public String host = "";
    public int port;
    public String mountPoint = "";
    public String user = "";
    public String password = "";
    public boolean autoStart;
    public String fallbackHost = "";
    public int fallbackPort;
    public String fallbackMountPoint = "";
    public boolean p2p;
    public String p2pId = "";

    // the caster endpoint is the client's (host, port, mountPoint), not the server's fallback one
    public boolean isCasterMode() {
        return this.mode != 2;
    }
}
