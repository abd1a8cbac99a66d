/*
 * Accepts files whose upper-cased name contains .CSV, .GPX, .KML or .TXT, and .UBX only when
 * includeUbx is set.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

public final class LogFileFilter implements FileFilter
{
    public final boolean includeUbx;

    public LogFileFilter(boolean includeUbx)
    {
        super();
        this.includeUbx = includeUbx;
    }

    @Override
    public final boolean accept(File file)
    {
        // Case is ignored and a match may sit anywhere in the name, so data.csv.bak passes too.
        String fileName = file.getName().toUpperCase();
        return fileName.indexOf(".CSV") != -1 ||
        	fileName.indexOf(".GPX") != -1 ||
        	fileName.indexOf(".KML") != -1 ||
            fileName.indexOf(".TXT") != -1 ||
            (includeUbx && fileName.indexOf(".UBX") != -1);
    }
}
