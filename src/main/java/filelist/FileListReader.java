package filelist;

import android.content.Context;

import androidx.activity.DeferredAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.audio.FileScanner;
import app.files.FileEntry;
import data.FileListFragment;
import gpx.WayPointList;

/**
 * Reads the files of one data tab on a worker thread, then hands the list to the tab on the main
 * thread (DeferredAction case 22 shows it).
 */
public final class FileListReader implements Runnable {
    public final FileListFragment fragment;
    public final Context context;

    public FileListReader(FileListFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void run() {
        final ArrayList<FileEntry> found = new ArrayList<>();
        FileScanner.scan(this.context, found, FileListFragment.filterFor(this.fragment.tab));
        Collections.sort(found, Comparator.comparing((FileEntry e) -> e.file.getName()).reversed());
        // Waypoint rows show the point count and the first and last points; an unchanged file
        // keeps the points read before
        for (FileEntry entry : found) {
            if (this.fragment.tab == FileListFragment.TAB_WAYPOINTS && entry.points == null) {
                WayPointList points = new WayPointList();
                try {
                    points.load(entry.file.getPath(), false);
                    entry.points = points;
                } catch (Exception e) {
                }
            }
        }
        this.fragment.handler.post(() -> {
            this.fragment.entries.clear();
            this.fragment.entries.addAll(found);
            new DeferredAction(22, this).run();
        });
    }
}
