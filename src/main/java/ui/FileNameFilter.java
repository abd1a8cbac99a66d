package ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for names that become file names: drops the characters that a file name cannot hold
 * (path separators, wildcards, quotes, control characters). Mode 1 (a session name that the file
 * name extends) also drops dots and blanks.
 */
public final class FileNameFilter implements InputFilter {
    public final int mode;

    public FileNameFilter(int mode) {
        this.mode = mode;
    }

    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean bad = c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0
                    || (this.mode == 1 && (c == '.' || Character.isWhitespace(c)));
            if (bad) changed = true;
            else kept.append(c);
        }
        // null keeps the typed text as it is
        return changed ? kept.toString() : null;
    }
}
