package data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The data screen's modes, set from its "mode" extra (1002 pick a waypoint file for the map, 1003
 * pick a base point), and opening a listed file in another app.
 */
public final class FileUtil {
    public static boolean selectMode = false;
    public static boolean selectBasePoint = false;

    private FileUtil() {
    }

    // Shows the file with the app that takes its type, through the app's FileProvider
    public static void openFile(Context context, File file) {
        String name = file.getName();
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, name));
    }
}
