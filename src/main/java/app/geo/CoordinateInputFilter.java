package app.geo;

import android.text.InputFilter;
import android.text.Spanned;

import app.util.Converter;

/**
 * Puts the typed text in place of the edited range of the current text, and accepts it only if
 * the result parses to at most 10.0.
 */
public final class CoordinateInputFilter implements InputFilter {
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String newValue = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            // e.g. "9." + "5" = 9.5 is kept, while "10" + "1" = 101 is dropped.
            if (Converter.parseDouble(newValue) <= 10.0) return source;
        } catch (Exception ignored) {
        }
        // An empty return rejects the input; this includes text that does not parse.
        return "";
    }
}
