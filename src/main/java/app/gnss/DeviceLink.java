package app.gnss;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garmerix.drgps.util.LogFileUtil;

/**
 * The phone-side NMEA log of the receiver stream: while loggingEnabled, each sentence is appended
 * to "<dir>yyyy-MM-dd_HHmmss.txt" (dir: the log folder); autoMode starts a new file on each new
 * link. The open file's name is LogFileUtil.currentName, so the log list leaves it alone.
 */
public final class DeviceLink {
    public boolean autoMode;
    public boolean loggingEnabled;
    public final String dir;
    private Writer writer;
    public String fileName = "";

    public DeviceLink(String dir) {
        this.dir = dir;
    }

    public synchronized void write(String sentence) {
        if (!this.loggingEnabled) {
            close();
            return;
        }
        try {
            if (this.writer == null) {
                this.fileName = this.dir + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + ".txt";
                this.writer = new FileWriter(this.fileName, true);
                LogFileUtil.currentName = new java.io.File(this.fileName).getName();
            }
            this.writer.write(sentence);
            this.writer.write("\r\n");
        } catch (IOException e) {
            close();
            this.loggingEnabled = false;
        }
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
