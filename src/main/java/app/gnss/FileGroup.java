package app.gnss;

import java.util.ArrayList;

/**
 * One reply of the receiver's SD-card listing: the files it names, and count, the number of
 * files the command acted on (deleted).
 */
public final class FileGroup {
   public final ArrayList<FileInfo> files = new ArrayList<>();
   public int count;
}
