package app.audio;

import android.content.Context;
import android.os.Environment;

import app.files.FileEntry;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's folders, and the scan of the data folder into file entries. Each path ends with a
 * separator, as the callers concatenate file names to it.
 */
public final class FileScanner {
    // Entries of earlier scans by path; an entry is reused while its file keeps its size
    public static final HashMap<String, FileEntry> cache = new HashMap<>();
    // The entries of the last scan
    public static final ArrayList<FileEntry> entries = new ArrayList<>();

    private FileScanner() {
    }

    public static String getBaseDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getDataDirectory(Context context) {
        return getBaseDir(context);
    }

    public static String getDataPath(Context context) {
        return getBaseDir(context);
    }

    public static String getLayerDir(Context context) {
        return getBaseDir(context);
    }

    public static String getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    // The files the app writes for itself into the data folder, beside the user's data
    public static boolean isBuiltIn(String name) {
        return name.equals("google_layer_source_list.xml") || name.equals("osm_layer_source_list.xml")
                || name.startsWith("jgeoid");
    }

    // Adds an entry for each file of the data folder that the filter accepts
    public static void scan(Context context, ArrayList<FileEntry> list, FileFilter filter) {
        File[] files = new File(getDataDirectory(context)).listFiles(filter);
        entries.clear();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileEntry entry = cache.get(file.getPath());
            if (entry == null || entry.size != file.length()) {
                entry = new FileEntry();
                entry.file = file;
                entry.size = file.length();
                cache.put(file.getPath(), entry);
            }
            list.add(entry);
            entries.add(entry);
        }
    }
}
