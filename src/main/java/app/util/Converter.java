package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The app's parsing, splitting and file helpers. Numbers that do not parse read as 0, as the
 * settings and the receiver's text fields are often empty.
 */
public final class Converter {
    private Converter() {
    }

    // Splits at each separator and keeps empty fields, trailing ones included
    public static String[] split(int separator, String text) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String[] splitBy(char separator, String text) {
        return split(separator, text);
    }

    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int toInt(String text) {
        return parseInt(text);
    }

    public static int parseIntOrZero(String text) {
        return parseInt(text);
    }

    public static short parseShort(String text) {
        return (short) parseInt(text);
    }

    public static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    public static double toDouble(String text) {
        return parseDouble(text);
    }

    public static double parseDoubleOrZero(String text) {
        return parseDouble(text);
    }

    public static double safeParseDouble(String text) {
        return parseDouble(text);
    }

    public static float parseFloat(String text) {
        return (float) parseDouble(text);
    }

    public static void writeFile(String path, String text) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void writeText(String path, String text) throws IOException {
        writeFile(path, text);
    }

    public static int parseCode(String text) {
        return parseInt(text);
    }

    // Full-width letters, digits and spaces become their ASCII forms, and runs of white space
    // one space
    public static String normalizeText(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).replaceAll("\\s+", " ");
    }

    public static String normalize(String text) {
        return normalizeText(text);
    }

    // The digits the text starts with: the zone number of a UTM zone such as "54S"
    public static String leadingDigits(String text) {
        int p = 0;
        while (p < text.length() && Character.isDigit(text.charAt(p))) p++;
        return text.substring(0, p);
    }

    // The file name without folder and extension, which starts with the date for the app's files
    public static String baseName(String path) {
        String name = new File(path).getName();
        int p = name.lastIndexOf('.');
        return p != -1 ? name.substring(0, p) : name;
    }

    // A yyyy-MM-dd date, or null when the text is not one
    public static Calendar parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(text));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    public static void showConfirm(Activity activity, String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setCancelable(true)
                .show();
    }

    // Latitude and longitude in degrees and ellipsoid height in metres to ECEF X, Y, Z on GRS80
    public static void geodeticToEcef(double[] geodetic, double[] out) {
        double a = 6378137.0;
        double e2 = (2.0 - 1.0 / 298.257222101) / 298.257222101;
        double lat = Math.toRadians(geodetic[0]);
        double lon = Math.toRadians(geodetic[1]);
        double n = a / Math.sqrt(1.0 - e2 * Math.sin(lat) * Math.sin(lat));
        out[0] = (n + geodetic[2]) * Math.cos(lat) * Math.cos(lon);
        out[1] = (n + geodetic[2]) * Math.cos(lat) * Math.sin(lon);
        out[2] = (n * (1.0 - e2) + geodetic[2]) * Math.sin(lat);
    }
}
