package app.util;

import app.files.FileEntry;

import java.util.Comparator;

/**
 * Orders file entries. Kind 5 (the nearest-point search over the local waypoint files) puts the
 * newest file first, so the latest surveys are opened before older ones; other kinds (the
 * receiver's SD-card listing, whose files exist only on the receiver) order by file name.
 */
public final class FileEntryComparator implements Comparator<FileEntry> {
    private final int kind;

    public FileEntryComparator(int kind, Object owner) {
        this.kind = kind;
    }

    @Override
    public int compare(FileEntry a, FileEntry b) {
        if (kind == 5) {
            return Long.compare(b.file.lastModified(), a.file.lastModified());
        }
        return a.file.getName().compareTo(b.file.getName());
    }
}
