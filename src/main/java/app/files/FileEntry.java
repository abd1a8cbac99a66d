package app.files;

import gpx.WayPointList;

import java.io.File;

/**
 * One file of a data list: the file, its size, the check mark of the list row, and its waypoints
 * once they are loaded. Entries are equal when they name the same file.
 */
public final class FileEntry {
    public File file;
    public long size;
    public boolean checked;
    public WayPointList points;

    @Override
    public boolean equals(Object o) {
        return o instanceof FileEntry && ((FileEntry) o).file != null && ((FileEntry) o).file.equals(this.file);
    }

    @Override
    public int hashCode() {
        return this.file != null ? this.file.hashCode() : 0;
    }
}
