/*
 * Chooses the geoid model by comparing the current time with a cutoff and checks its data file by
 * exact size. Geoid heights come from bilinear interpolation of four grid values read from that
 * file. Nothing here assigns file, buffer, rows, cols or originLat, so they must be set before
 * lookups give real values. 999.0 marks an off-grid position, a corner without data or a failed
 * read.
 */
package app.survey;

import android.content.Context;

import app.audio.FileScanner;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Date;

public final class GeoidModel {
    /**
     * Created on first use by getModelVersion and then reused.
     */
    public static Date cutoffDate;
    public int cols;
    public byte[] buffer;
    public RandomAccessFile file;
    public int rows;
    public float originLon;
    public float originLat;

    public int cachedRow;
    public int cachedCol;
    public double cachedSw;
    public double cachedSe;
    public double cachedNw;
    public double cachedNe;

    public static boolean isGeoidFileReady(Context context) {
        int version = getModelVersion();

        File file = new File(getFilePath(context));

        // A file whose size does not match the active version is deleted and reported not ready. A
        // missing file has length 0, so it also returns false here.
        if (version == 220 && file.length() != 8652004L) {
            file.delete();
            return false;
        } else if (version == 240 && file.length() != 13454804L) {
            file.delete();
            return false;
        }
        return file.exists();
    }

    public static String getFileName() {
        return getModelVersion() == 220 ? "jgeoid2.2.bin" : "jgeoid2024.1.bin";
    }

    // The 2024 model applies from 1 April 2025 on
    public static int getModelVersion() {
        if (cutoffDate == null) {
            // The deprecated java.sql.Date constructor counts years from 1900 and months from
            // zero.
            cutoffDate = new Date(125, 3, 1);
        }

        return cutoffDate.getTime() <= System.currentTimeMillis() ? 240 : 220;
    }

    public static String getModelName() {
        return getModelVersion() == 220 ? "GSIGEO 2011 V2.2" : "GSIGEO 2024 V1.0";
    }

    public static String getFilePath(Context context) {
        return FileScanner.getDataDirectory(context) + getFileName();
    }

    // Bilinear interpolation on a grid of 1' latitude by 1.5' longitude; 999.0 means no data
    public final double getGeoidHeight(double lat, double lon) {
        // Worked case with originLat 20: lat 35.51 gives offset 15.51, so row0 = 15·60 +
        // (int)(0.51·60) = 930. lon 139.76 gives col0 = 19·40 + (int)(0.76·40) = 790.
        double latOffset = lat - this.originLat;
        int latDeg = (int) latOffset;
        double latScale = 60.0F;
        int row0 = (int) (latDeg * 60.0F + (int) ((latOffset - latDeg) * latScale));
        double lonOffset = lon - 120.0F;
        int lonDeg = (int) lonOffset;
        double lonScale = 40.0F;
        int col0 = (int) (lonDeg * 40.0F + (int) ((lonOffset - lonDeg) * lonScale));

        int row1 = row0 + 1;
        int col1 = col0 + 1;

        // Both rows and both columns of the cell must lie inside the grid, so the last row and
        // column only ever serve as upper corners.
        if (row0 < 0 || row1 >= this.rows) return 999.0;
        if (col0 < 0 || col1 >= this.cols) return 999.0;

        // Caches the four corners of the last cell. The lock covers seeking in the shared file and
        // reading into the shared buffer.
        // The corners are read under it too, so a query of another cell cannot swap them midway.
        synchronized(this) {
            if (this.cachedRow != row0 || this.cachedCol != col0) {
                this.cachedRow = row0;
                this.cachedCol = col0;
                // Values are stored row by row, at index cols·row + col.
                this.cachedSw = this.readValue(this.cols * row0 + col0);
                this.cachedSe = this.readValue(this.cols * row0 + col1);
                this.cachedNw = this.readValue(this.cols * row1 + col0);
                this.cachedNe = this.readValue(row1 * this.cols + col1);
            }

            double sw = this.cachedSw;
            double se = this.cachedSe;
            double nw = this.cachedNw;
            double ne = this.cachedNe;

            if (sw == 999.0 || se == 999.0 || nw == 999.0 || ne == 999.0) {
                return 999.0;
            } else {
                // The fractions run from 0 at the row0, col0 corner toward 1; continuing the
                // example, (35.51 − 35.5)·60 = 0.6.
                double latFrac = (lat - (row0 / 60.0F + this.originLat)) * latScale;
                double lonFrac = (lon - (col0 / 40.0F + 120.0F)) * lonScale;
                double invLatFrac = 1.0 - latFrac;
                double invLonFrac = 1.0 - lonFrac;
                // Each corner is weighted by the area of the opposite part of the cell, so the
                // four weights sum to 1.
                return latFrac * lonFrac * ne + (invLonFrac * latFrac * nw + (invLatFrac * lonFrac * se + invLatFrac * invLonFrac * sw));
            }
        }
    }

    // Reads a little-endian signed 32-bit value scaled by 1/10000
    public final double readValue(int offset) {
        byte[] buf = this.buffer;
        int value = 0;

        try {
            this.file.seek((long)(offset * 4));
            this.file.read(buf, 0, 4);
            // Bytes are masked to drop sign extension and joined lowest first, with the top byte
            // supplying the sign. Bytes 0x10 0x27 0 0 give 10000, read as 1.0.
            int byte0 = buf[0] & 255;
            value = byte0;
            int byte1 = buf[1] & 255;
            value |= byte1 << 8 & 65280;
            int byte2 = buf[2] & 255;
            value |= byte2 << 16 & 16711680;
            int byte3 = buf[3] & 255;
            value |= byte3 << 24 & -16777216;
        } catch (Exception exc) {
            // Any seek or read failure, including an unset file or buffer, becomes the no-data
            // value.
            return 999.0;
        }

        return (double)value / 10000.0;
    }
}
