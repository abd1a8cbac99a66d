/*
 * Writes a three-by-three grid of little-endian ints to a temporary file and sets GeoidModel's
 * fields directly. getGeoidHeight can then be checked for interpolation inside a cell, and for the
 * 999 marker at a no-data node or outside the grid. Stored values are heights times 10000.
 */
package app.survey;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class GeoidModelTest {
    // A 3 x 3 grid from 20N 120E: heights 30 + row + 2 * col metres, one corner without data
    private GeoidModel grid(boolean withHole) throws Exception {
        File file = File.createTempFile("geoid", ".bin");
        file.deleteOnExit();
        // Nine four-byte values, row by row starting from the south-west node.
        ByteBuffer data = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                boolean hole = withHole && row == 1 && col == 1;
                // 9990000 is 999 m at the same scale, the value used for a node without data.
                data.putInt(hole ? 9990000 : (30 + row + 2 * col) * 10000);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        GeoidModel model = new GeoidModel();
        model.file = new RandomAccessFile(file, "r");
        // Room for one stored int.
        model.buffer = new byte[4];
        model.rows = 3;
        model.cols = 3;
        model.originLat = 20f;
        model.cachedRow = -1;
        return model;
    }

    @Test
    public void interpolatesInsideACell() throws Exception {
        GeoidModel model = grid(false);
        // Half a cell north (0.5') and a quarter cell east (0.375') of the south-west corner
        double height = model.getGeoidHeight(20 + 0.5 / 60, 120 + 0.375 / 60);
        // The point is half a row (rows are 1') and a quarter column (columns are 1.5') from the
        // corner: 30 + 0.5 + 2 × 0.25 = 31.0.
        assertEquals(30.5 + 0.5, height, 1e-6);
        // Just past node row 1, col 1, whose height is 30 + 1 + 2 = 33.
        assertEquals(33.0, model.getGeoidHeight(20 + 1.0 / 60 + 1e-9, 120 + 1.5 / 60 + 1e-9), 1e-3);
    }

    @Test
    public void noDataCornerAndOutsideGiveTheMarker() throws Exception {
        GeoidModel model = grid(true);
        // A cell with the hole at one corner yields the marker instead of a blend.
        assertEquals(999.0, model.getGeoidHeight(20 + 0.5 / 60, 120 + 0.5 / 60), 0);
        // South of the origin latitude.
        assertEquals(999.0, model.getGeoidHeight(19.9, 120.01), 0);
        // 2.9/40° is 4.35', east of the last column at 3'.
        assertEquals(999.0, model.getGeoidHeight(20.01, 120 + 2.9 / 40), 0);
    }
}
