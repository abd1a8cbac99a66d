package app.audio;

import android.content.Context;

import java.io.File;

/**
 * The app's folders. Each path ends with a separator, as the callers concatenate file names to it.
 */
public final class FileScanner {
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
}
