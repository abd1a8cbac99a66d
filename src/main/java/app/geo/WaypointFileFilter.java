/*
 * Accepts files whose upper-cased name contains WAY-POINT or _WPT, except names that also contain
 * .HTML.
 */
package app.geo;

import java.io.File;
import java.io.FileFilter;

public final class WaypointFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        String s = file.getName().toUpperCase();
        return (s.indexOf("WAY-POINT") != -1 || s.indexOf("_WPT") != -1) && s.indexOf(".HTML") == -1;
    }
}
