package filelist;

import android.content.Context;

import androidx.activity.DeferredAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.audio.FileScanner;
import app.files.FileEntry;
import data.FileUtil;
import gpx.WayPointList;

/**
 * Reads the files of one data tab on a worker thread, then hands the list to the tab on the main
 * thread (DeferredAction case 22 shows it).
 */
public final class FileHolder implements Runnable {
    public final FileUtil fileUtil;
    public final Context context;

    public FileHolder(FileUtil fileUtil, Context context) {
        this.fileUtil = fileUtil;
        this.context = context;
    }

    @Override
    public void run() {
        final ArrayList<FileEntry> found = new ArrayList<>();
        FileScanner.scan(this.context, found, FileUtil.filterFor(this.fileUtil.tab));
        Collections.sort(found, Comparator.comparing((FileEntry e) -> e.file.getName()).reversed());
        // Waypoint rows show the point count and the first and last points; an unchanged file
        // keeps the points read before
        for (FileEntry entry : found) {
            if (this.fileUtil.tab == FileUtil.TAB_WAYPOINTS && entry.points == null) {
                WayPointList points = new WayPointList();
                try {
                    points.load(entry.file.getPath(), false);
                    entry.points = points;
                } catch (Exception e) {
                }
            }
        }
        this.fileUtil.handler.post(() -> {
            this.fileUtil.entries.clear();
            this.fileUtil.entries.addAll(found);
            new DeferredAction(22, this).run();
        });
    }
}
