package downloads;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in data for the download server's folder, written at run time (the real files are the
 * national survey agency's): a geoid model grid in the app's format (little-endian int32 of
 * height x 10000 m, rows from the south, 1' x 1.5' cells from 120E) whose heights follow
 * height(row, col), and a semi-dynamic correction parameter file in the agency's text format.
 */
public final class GeoData {
    private GeoData() {
    }

    // The generated geoid height in metres at grid node (row, col)
    public static double height(int row, int col) {
        return 30.0 + row * 0.001 + col * 0.0005;
    }

    /**
     * Writes the grid of rows x cols nodes into dir/name, cut to bytes when bytes is smaller (a
     * file of the wrong size).
     */
    public static File geoid(File dir, String name, int rows, int cols, long bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        ByteBuffer row = ByteBuffer.allocate(cols * 4).order(ByteOrder.LITTLE_ENDIAN);
        long left = bytes;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 1 << 16)) {
            for (int r = 0; r < rows && left > 0; r++) {
                row.clear();
                for (int c = 0; c < cols; c++) {
                    row.putInt((int) Math.round(height(r, c) * 10000));
                }
                int n = (int) Math.min(left, row.capacity());
                out.write(row.array(), 0, n);
                left -= n;
            }
        }
        return file;
    }

    /**
     * Writes dir/SemiDyna<year>.par with the four nodes around a point: each node's mesh code
     * (5' x 7.5' mesh) and its dB, dL (arc seconds) and dH (m) from the given rows, south-west,
     * south-east, north-west, north-east.
     */
    public static File semiDyna(File dir, int year, double lat, double lon, double[][] shifts) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "SemiDyna" + year + ".par");
        int row = (int) Math.floor(lat * 12.0);
        int col = (int) Math.floor(lon * 8.0);
        try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
            out.print("JGD2011 semidynamic correction parameter " + year + "\r\n");
            out.print("Version 1.0.0\r\n");
            out.print("MeshCode dB(sec)  dL(sec) dH(m)\r\n");
            for (int i = 0; i < 4; i++) {
                int r = row + i / 2;
                int c = col + i % 2;
                int code = r / 8 * 1000000 + (c / 8 - 100) * 10000 + r % 8 * 1000 + c % 8 * 100;
                out.print(String.format(java.util.Locale.ROOT, "%08d %9.5f %9.5f %9.5f\r\n", code,
                        shifts[i][0], shifts[i][1], shifts[i][2]));
            }
        }
        return file;
    }
}
