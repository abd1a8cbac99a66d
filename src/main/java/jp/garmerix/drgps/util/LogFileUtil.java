package jp.garmerix.drgps.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.audio.FileScanner;
import app.audio.LogFileFilter;
import app.geo.WaypointFileFilter;

/**
 * The log files: the app's data folder, where the survey and track logs are written, less the
 * waypoint files kept beside them.
 */
public final class LogFileUtil {
    // Name of the log being written, set by the writer while it is open ("" when none)
    public static volatile String currentName = "";

    private LogFileUtil() {
    }

    public static String currentLogFileName() {
        return currentName;
    }

    public static String getLogFolderPath(Context context) {
        return FileScanner.getDataPath(context);
    }

    // Fills the list with the log files (raw .ubx logs included), newest name first
    public static void listLogFiles(Context context, ArrayList<File> list) {
        File[] files = new File(getLogFolderPath(context)).listFiles(new LogFileFilter(true));
        if (files == null) return;
        Arrays.sort(files, Collections.reverseOrder());
        WaypointFileFilter waypoints = new WaypointFileFilter();
        for (File file : files) {
            if (file.isFile() && !waypoints.accept(file)) list.add(file);
        }
    }
}
