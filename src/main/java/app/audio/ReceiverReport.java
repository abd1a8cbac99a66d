package app.audio;

import app.gnss.ClockMessage;
import app.gnss.DeviceInfo;
import app.gnss.PowerModeMessage;
import app.gnss.ProbeMessage;
import app.gnss.TimeUpdate;
import app.status.ControlFlags;
import app.status.RateStatus;

import bluetooth.GpsDevice;

import gnss.BaselineInfo;
import gnss.FixInfo;
import gnss.PositionInfo;
import gnss.SignalInfo;

/**
 * What the service knows of the connected receiver: the last message of each kind it decoded,
 * the output switches sent to it (flags), the message rate, its firmware and logging state.
 */
public final class ReceiverReport {
    public ControlFlags flags;
    public RateStatus rateStatus;
    public PositionInfo positionInfo;
    public FixInfo fixInfo;
    public SignalInfo signalInfo;
    public BaselineInfo baseline;
    public ClockMessage clockMessage;
    public TimeUpdate timeUpdate;
    public DeviceInfo deviceInfo;
    public PowerModeMessage powerMode;
    public ProbeMessage probeMessage;
    // the open link (its firmwareVersion is the receiver's, from MON-VER)
    public GpsDevice connection;
    public final Info info = new Info();
    public final LogState logState = new LogState();
    public final Firmware firmware = new Firmware();
    public final LastFix lastFix = new LastFix();

    public static final class Info {
        // firmware level from the FWVER tag, e.g. "HPG 1.32" gives 132; 0 while unknown
        public long featureLevel;
    }

    public static final class LogState {
        public boolean nmeaLogging;
        public boolean nmeaSdLogging;
        public boolean rawLogging;
        public boolean rawSdLogging;
    }

    public static final class Firmware {
        public String version = "";
    }

    public static final class LastFix {
        // the last fix as "lat,lon,height" (degrees, m), "" before the first
        public String summary = "";
    }

    // Takes the version from a MON-VER reply: "FWVER=HPG 1.32" gives "1.32" and level 132.
    public void applyVersion(ProbeMessage reply) {
        String text = reply.text;
        int at = text.indexOf("FWVER=");
        if (at < 0) {
            return;
        }
        String tag = text.substring(at + 6).trim();
        String[] parts = tag.split(" ");
        String version = parts.length > 1 ? parts[1] : parts[0];
        this.firmware.version = version;
        if (this.connection != null) {
            this.connection.firmwareVersion = version;
        }
        String digits = version.replaceAll("[^0-9]", "");
        try {
            this.info.featureLevel = digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            this.info.featureLevel = 0;
        }
    }

    // The logging state a logging command (flag 0x1000000) asks for: 19/3 NMEA on/off, 51/49 NMEA
    // on the SD card, 1/0 raw, 33/32 raw on the SD card.
    public void applyLogCommand(int value) {
        switch (value) {
            case 19: this.logState.nmeaLogging = true; break;
            case 3: this.logState.nmeaLogging = false; break;
            case 51: this.logState.nmeaSdLogging = true; break;
            case 49: this.logState.nmeaSdLogging = false; break;
            case 1: this.logState.rawLogging = true; break;
            case 0: this.logState.rawLogging = false; break;
            case 33: this.logState.rawSdLogging = true; break;
            case 32: this.logState.rawSdLogging = false; break;
            default: break;
        }
    }
}
