package app.util;

import app.files.FileEntry;

import java.util.Comparator;

/**
 * Orders the scanned waypoint files newest first, so that the nearest-point search opens the
 * files of the latest surveys before older ones.
 */
public final class DistanceComparator implements Comparator<FileEntry> {

    public DistanceComparator(int kind, Object owner) {
    }

    @Override
    public int compare(FileEntry a, FileEntry b) {
        return Long.compare(b.file.lastModified(), a.file.lastModified());
    }
}
