package app.gnss;

import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.garmerix.drgps.util.LogFileUtil;

import prefs.PrefStore;

/**
 * A phone-side log of the receiver stream in "<dir>yyyy-MM-dd_HHmmss.<ext>" (dir: the log folder),
 * written while loggingEnabled. The log type (PREF_LOG_TYPE) is 0 NMEA (.txt, each sentence), or
 * the fixes as a track: 1 GPX, 2 KML, 3 CSV, skipping those slower than PREF_LOG_SPEED_FILTER km/h,
 * with speed and heading (PREF_LOG_WRITE_SPEED_HEAD) and accuracies (PREF_LOG_WRITE_ACC) in GPX
 * and CSV; a raw log (raw) holds the receiver's UBX frames (.ubx). autoMode starts a new file on
 * each new link, and the logging settings (prefs) a new file each day (PREF_LOG_CYCLE 1) or hour
 * (2) and when the file passes PREF_LOG_LIMIT MB. The open file's name is LogFileUtil.currentName,
 * so the log list leaves it alone.
 */
public final class ReceiverLog {
    private static final String[] EXTENSIONS = {".txt", ".gpx", ".kml", ".csv", ".ubx"};
    private static final String[] FOOTERS = {"", "</trkseg></trk></gpx>\r\n",
            "</coordinates></LineString></Placemark></Document></kml>\r\n", "", ""};
    public boolean autoMode;
    public boolean loggingEnabled;
    public final String dir;
    public final boolean raw;
    private OutputStream out;
    public String fileName = "";
    // the logging settings, null for none; period: the day or hour the open file belongs to
    public SharedPreferences prefs;
    private String period = "";
    private long written;
    private int type;
    // the track logs' time of a fix
    private final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    public ReceiverLog(String dir) {
        this(dir, false);
    }

    public ReceiverLog(String dir, boolean raw) {
        this.dir = dir;
        this.raw = raw;
        this.utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private int type() {
        return this.raw ? 4 : this.prefs == null ? 0 : PrefStore.getInt(this.prefs, "PREF_LOG_TYPE", 0);
    }

    public synchronized void write(String sentence) {
        if (!this.loggingEnabled) {
            close();
        } else if (type() == 0) {
            append(0, (sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    public synchronized void write(byte[] frame) {
        append(4, frame);
    }

    // a fix of the track logs (GPX, KML, CSV)
    public synchronized void write(DisplayState fix) {
        int type = this.loggingEnabled ? type() : 0;
        if (type == 0 || type == 4 || !fix.fixed || fix.speed * 3.6 < PrefStore.getDouble(this.prefs, "PREF_LOG_SPEED_FILTER")) {
            return;
        }
        boolean speed = this.prefs.getBoolean("PREF_LOG_WRITE_SPEED_HEAD", false);
        boolean accuracy = this.prefs.getBoolean("PREF_LOG_WRITE_ACC", false);
        String time = this.utc.format(new Date(fix.time));
        String line;
        if (type == 1) {
            line = String.format(Locale.US, "<trkpt lat=\"%.9f\" lon=\"%.9f\"><ele>%.3f</ele><time>%s</time>", fix.latitude, fix.longitude, fix.altitude, time)
                    + (speed || accuracy ? "<extensions>" : "")
                    + (speed ? String.format(Locale.US, "<speed>%.3f</speed><course>%.1f</course>", fix.speed, fix.heading) : "")
                    + (accuracy ? String.format(Locale.US, "<hacc>%.3f</hacc><vacc>%.3f</vacc>", fix.horizontalAccuracy, fix.verticalAccuracy) : "")
                    + (speed || accuracy ? "</extensions>" : "") + "</trkpt>";
        } else if (type == 2) {
            line = String.format(Locale.US, "%.9f,%.9f,%.3f", fix.longitude, fix.latitude, fix.altitude);
        } else {
            line = String.format(Locale.US, "%s,%.9f,%.9f,%.3f", time, fix.latitude, fix.longitude, fix.altitude)
                    + (speed ? String.format(Locale.US, ",%.3f,%.1f", fix.speed, fix.heading) : "")
                    + (accuracy ? String.format(Locale.US, ",%.3f,%.3f", fix.horizontalAccuracy, fix.verticalAccuracy) : "");
        }
        append(type, (line + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private String header(int type) {
        if (type == 1) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<gpx version=\"1.1\" creator=\"jp.garmerix.drgps\""
                    + " xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>\r\n";
        } else if (type == 2) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                    + "<Document><Placemark><LineString><coordinates>\r\n";
        } else if (type == 3) {
            return "time,latitude,longitude,height"
                    + (this.prefs.getBoolean("PREF_LOG_WRITE_SPEED_HEAD", false) ? ",speed,heading" : "")
                    + (this.prefs.getBoolean("PREF_LOG_WRITE_ACC", false) ? ",hacc,vacc" : "") + "\r\n";
        }
        return "";
    }

    private void append(int type, byte[] data) {
        if (!this.loggingEnabled) {
            close();
            return;
        }
        try {
            if (this.out != null && (type != this.type || this.prefs != null && (!period().equals(this.period)
                    || this.written > PrefStore.getInt(this.prefs, "PREF_LOG_LIMIT", 5) * 1048576L))) {
                close();
            }
            if (this.out == null) {
                this.type = type;
                this.period = period();
                this.written = 0;
                this.fileName = this.dir + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + EXTENSIONS[type];
                this.out = new FileOutputStream(this.fileName, true);
                LogFileUtil.currentName = new java.io.File(this.fileName).getName();
                this.out.write(header(type).getBytes(StandardCharsets.UTF_8));
            }
            this.out.write(data);
            this.written += data.length;
        } catch (IOException e) {
            close();
            this.loggingEnabled = false;
        }
    }

    // the day or the hour by PREF_LOG_CYCLE, "" when a file lasts until the next start
    private String period() {
        int cycle = this.prefs == null ? 0 : PrefStore.getInt(this.prefs, "PREF_LOG_CYCLE", 1);
        return cycle == 0 ? "" : new SimpleDateFormat(cycle == 1 ? "yyyyMMdd" : "yyyyMMddHH", Locale.US).format(new Date());
    }

    // a new link: with autoMode the next sentence opens a new file
    public synchronized void restart() {
        if (this.autoMode) {
            close();
        }
    }

    public synchronized void close() {
        if (this.out != null) {
            try {
                this.out.write(FOOTERS[this.type].getBytes(StandardCharsets.UTF_8));
                this.out.close();
            } catch (IOException ignored) {
            }
            this.out = null;
            if (LogFileUtil.currentName.equals(new java.io.File(this.fileName).getName())) {
                LogFileUtil.currentName = "";
            }
        }
    }
}
