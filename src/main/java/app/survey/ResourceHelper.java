package app.survey;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import app.audio.FileScanner;

/**
 * The app's downloaded resources: the semi-dynamic correction parameter files (SemiDyna<year>.par
 * in the data directory, the national survey agency's text format: a header, then lines of
 * mesh code, dB and dL in arc seconds and dH in metres on a 5' x 7.5' mesh), their download, and
 * the one the receiver's SD upload sends.
 */
public final class ResourceHelper {
    public final String directory;
    // Parameters of each year read so far: mesh code -> {dB, dL, dH}
    final HashMap<Integer, HashMap<Integer, double[]>> years = new HashMap<>();

    ResourceHelper(String directory) {
        this.directory = directory;
    }

    // A helper over the data directory, or null when it holds no parameter file
    public static ResourceHelper create(Context context) {
        String dir = FileScanner.getDataDirectory(context);
        String[] names = new File(dir).list();
        if (names == null) return null;
        for (String name : names) {
            if (name.matches("SemiDyna\\d{4}\\.par")) return new ResourceHelper(dir);
        }
        return null;
    }

    /**
     * Shift of a point at a time, in 1e-5 arc seconds (latitude, longitude) and 1e-5 m (height),
     * interpolated bilinearly between the four mesh nodes around it. The parameter year runs from
     * April to March, Japan time. False when that year's file or a node is missing.
     */
    public boolean computeShift(double lat, double lon, long timeMs, SemidynamicShift out) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(timeMs);
        int year = cal.get(Calendar.MONTH) < Calendar.APRIL ? cal.get(Calendar.YEAR) - 1 : cal.get(Calendar.YEAR);
        HashMap<Integer, double[]> mesh = parameters(year);
        if (mesh == null) return false;

        double y = lat * 12.0;
        double x = lon * 8.0;
        int row = (int) Math.floor(y);
        int col = (int) Math.floor(x);
        double[] sw = mesh.get(meshCode(row, col));
        double[] se = mesh.get(meshCode(row, col + 1));
        double[] nw = mesh.get(meshCode(row + 1, col));
        double[] ne = mesh.get(meshCode(row + 1, col + 1));
        if (sw == null || se == null || nw == null || ne == null) return false;
        double fy = y - row;
        double fx = x - col;
        double[] shift = new double[3];
        for (int i = 0; i < 3; i++) {
            shift[i] = (1 - fy) * ((1 - fx) * sw[i] + fx * se[i]) + fy * ((1 - fx) * nw[i] + fx * ne[i]);
        }
        out.meshCode = meshCode(row, col);
        out.latitude = shift[0] * 100000.0;
        out.longitude = shift[1] * 100000.0;
        out.height = shift[2] * 100000.0;
        return true;
    }

    // Code of the mesh whose south-west corner is node (row of 5', column of 7.5')
    static int meshCode(int row, int col) {
        return row / 8 * 1000000 + (col / 8 - 100) * 10000 + row % 8 * 1000 + col % 8 * 100;
    }

    synchronized HashMap<Integer, double[]> parameters(int year) {
        if (this.years.containsKey(year)) return this.years.get(year);
        HashMap<Integer, double[]> mesh = null;
        File file = new File(this.directory, "SemiDyna" + year + ".par");
        if (file.isFile()) {
            mesh = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    StandardCharsets.US_ASCII))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    // Header lines do not start with an 8-digit mesh code
                    if (parts.length < 4 || !parts[0].matches("\\d{8}")) continue;
                    mesh.put(Integer.parseInt(parts[0]), new double[]{Double.parseDouble(parts[1]),
                        Double.parseDouble(parts[2]), Double.parseDouble(parts[3])});
                }
            } catch (Exception e) {
                mesh = null;
            }
        }
        this.years.put(year, mesh);
        return mesh;
    }

    // Downloads the address url into the file targetPath, reporting bytes received
    public static void load(String url, String targetPath, ProgressListener listener) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        long total = connection.getContentLengthLong();
        File target = new File(targetPath);
        File part = new File(targetPath + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) listener.onProgress(done, total);
            }
        }
        if (target.exists()) target.delete();
        if (!part.renameTo(target)) throw new Exception("Can not write " + targetPath);
        if (listener != null) listener.onComplete();
    }

    // The parameter file the menu's semi-dynamic SD upload sends (service phase 24): the name of
    // the newest one, "" when there is none
    public static String getFirmwareFile(Context context) {
        return new File(SemidynamicFiles.getPath(context)).getName();
    }
}
