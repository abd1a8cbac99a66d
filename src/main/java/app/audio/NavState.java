package app.audio;

import java.util.Locale;

/**
 * The receiver's navigation state as the app keeps it: its last known position (degrees, metres).
 */
public class NavState {
    public double latitude;
    public double longitude;
    public double altitude;
    // the fix's UTC (ms since 1970), GGA quality, satellites used and HDOP, as the receiver reports
    // them; a position stored without a fix (the base's, as init data) is a single fix of 12 at 1.0
    public long time;
    public int quality = 1;
    public int satellites = 12;
    public float hdop = 1.0F;
    // The RTK role the receiver reports: 0 rover, 1 survey-in base, 2 fixed base (6 with the
    // alternative source); waitCount is nonzero while the receiver asks the app to wait.
    public int fixMode;
    public int waitCount;
    public int navMode;
    public boolean useAlt;
    public boolean pendingSync;
    public boolean pendingReset;
    public boolean pendingInit;
    public boolean extraOption;
    public String fwVersion = "0.0.0.0";
    public String hwVersion = "";
    public String fwDesc = "";
    public String hwDesc = "";
    // base output: RTCM set (0 MSM7, 1 legacy 1004/1012, 2 MSM5), survey-in (surveyIn, minimum
    // duration s, accuracy limit cm) or a fixed position, static, dual-frequency 1007/1008
    public int sourceType;
    public boolean surveyIn;
    public int surveyInDuration = 60;
    public int surveyInAccuracy = 200;
    public boolean isStatic;
    public boolean dualFrequency;
    public int modeId;
    public boolean useNewMsm;
    public String rtcmInterval = "sec1";
    public int ggaInterval;
    public boolean crustal;
    // timing of the bridge's time pulse window (0xAE)
    public short cycleLength = 1;
    public short cycleOffset;

    // a base whose position is settled, with nothing to wait for
    public boolean isReady() {
        return (this.fixMode & 2) != 0 && this.waitCount == 0;
    }

    // the receiver works as a base and sends RTCM
    public boolean isRtcmEnabled() {
        return this.fixMode != 0;
    }

    // a survey-in will give the base its position
    public boolean hasPosition() {
        return this.surveyIn;
    }

    // the receiver works as a rover
    public boolean isIdle() {
        return this.fixMode == 0;
    }

    // a survey-in is finding the base position
    public boolean isLocating() {
        return (this.fixMode & 1) != 0;
    }

    // a base on its fixed position
    public boolean isFixed() {
        return (this.fixMode & 2) != 0;
    }

    // the receiver asks the app to wait before it is configured
    public boolean isSearching() {
        return this.waitCount != 0;
    }

    public boolean isCrustal() {
        return this.crustal;
    }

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
        long utc = Math.floorMod(this.time, 86400000L);
        String body = String.format(Locale.US, "GPGGA,%02d%02d%02d.%02d,%02d%08.5f,%s,%03d%08.5f,%s,%d,%02d,%s,%.3f,M,0.000,M,,",
                utc / 3600000L, utc / 60000L % 60, utc / 1000L % 60, utc / 10L % 100,
                dLat, (aLat - dLat) * 60.0D, this.latitude < 0 ? "S" : "N",
                dLon, (aLon - dLon) * 60.0D, this.longitude < 0 ? "W" : "E",
                this.quality, this.satellites, this.hdop, this.altitude);
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    // the NTRIP settings the service uses
    // 0 off, 1 client, 2 server
    public int mode;
    public String host = "";
    public int port;
    public String mountPoint = "";
    public String user = "";
    public String password = "";
    public boolean autoStart;
    public String serverHost = "";
    public int serverPort;
    public String serverMountPoint = "";
    // the server's (base's) caster password, and the base switch (PREF_NTRIP_BASE)
    public String serverPassword = "";
    public boolean base;
    public boolean p2p;
    public String p2pId = "";

    // the caster endpoint is the client's (host, port, mountPoint), not the server's (serverHost, ...)
    public boolean isCasterMode() {
        return this.mode != 2;
    }
}
