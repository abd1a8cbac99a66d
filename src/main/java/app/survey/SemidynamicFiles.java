package app.survey;

import android.content.Context;

import java.io.File;

import app.audio.FileScanner;

/**
 * The semi-dynamic correction parameter file (SemiDyna<year>.par) to send to the receiver's SD
 * card: the newest year in the data directory.
 */
public final class SemidynamicFiles {
    /** Full path of the newest parameter file, or "" when there is none. */
    public static String getPath(Context context) {
        String dir = FileScanner.getDataDirectory(context);
        String[] names = new File(dir).list();
        String newest = "";
        if (names != null) {
            for (String name : names) {
                if (name.matches("SemiDyna\\d{4}\\.par") && name.compareTo(newest) > 0) {
                    newest = name;
                }
            }
        }
        return newest.equals("") ? "" : new File(dir, newest).getPath();
    }
}
