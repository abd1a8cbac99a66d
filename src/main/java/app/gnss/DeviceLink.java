package app.gnss;

import android.content.SharedPreferences;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garmerix.drgps.util.LogFileUtil;

import prefs.PrefStore;

/**
 * The phone-side NMEA log of the receiver stream: while loggingEnabled, each sentence is appended
 * to "<dir>yyyy-MM-dd_HHmmss.txt" (dir: the log folder); autoMode starts a new file on each new
 * link, and the logging settings (prefs) a new file each day (PREF_LOG_CYCLE 1) or hour (2) and
 * when the file passes PREF_LOG_LIMIT MB. The open file's name is LogFileUtil.currentName, so the
 * log list leaves it alone.
 */
public final class DeviceLink {
    public boolean autoMode;
    public boolean loggingEnabled;
    public final String dir;
    private Writer writer;
    public String fileName = "";
    // the logging settings, null for none; period: the day or hour the open file belongs to
    public SharedPreferences prefs;
    private String period = "";
    private long written;

    public DeviceLink(String dir) {
        this.dir = dir;
    }

    public synchronized void write(String sentence) {
        if (!this.loggingEnabled) {
            close();
            return;
        }
        try {
            if (this.writer != null && this.prefs != null && (!period().equals(this.period)
                    || this.written > PrefStore.getInt(this.prefs, "PREF_LOG_LIMIT", 5) * 1048576L)) {
                close();
            }
            if (this.writer == null) {
                this.period = period();
                this.written = 0;
                this.fileName = this.dir + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + ".txt";
                this.writer = new FileWriter(this.fileName, true);
                LogFileUtil.currentName = new java.io.File(this.fileName).getName();
            }
            this.writer.write(sentence);
            this.writer.write("\r\n");
            this.written += sentence.length() + 2;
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
        if (this.writer != null) {
            try {
                this.writer.close();
            } catch (IOException ignored) {
            }
            this.writer = null;
            LogFileUtil.currentName = "";
        }
    }
}
