/*
 * Exercises CoordinateConverter on the point given in LAT and LON, and on a southern-hemisphere
 * point. The plane and geoid tests go through shared preferences: they write settings, call
 * geoConfig.load and refresh, then convert, while the UTM test sets coordinateType directly. Each
 * projected result is turned back with GeoProjection or CoordinateResult and must land within 1e-8
 * degrees of the input; the text test checks that the format and parse helpers read back what they
 * write.
 */
package app.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.survey.CoordinateResult;
import app.survey.GeoProjection;
import app.survey.GeoidModel;
import geom.CoordPair;

@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {
    // 36°06'13.58925"N 140°05'14.11818"E
    static final double LAT = 36 + 6 / 60.0 + 13.58925 / 3600.0;
    /**
     * Degrees, minutes and seconds summed into decimal degrees: LAT is about 36.1037748 and LON
     * about 140.0872551.
     */
    static final double LON = 140 + 5 / 60.0 + 14.11818 / 3600.0;

    @Test
    public void planeZoneFromTheSettingsAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        // coordinate_type 3 with plane_zone 9 selects plane zone IX; the converter reads them only
        // through load, followed by refresh.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("coordinate_type", "3").putString("plane_zone", "9").commit();
        CoordinateConverter converter = new CoordinateConverter(10);
        converter.geoConfig.load(context);
        converter.refresh();
        assertEquals(9, converter.geoConfig.getZoneMode());
        assertEquals("JGD2011 IX", CoordinateConverter.axisLabel("", converter.geoConfig.projection,
                converter.geoConfig.datum));

        // Published Gauss-Kruger series value (GRS80, m0 0.9999), as in GeoProjectionTest
        CoordPair pair = converter.toCoordPair(LAT, LON);
        // latitudeText carries the X value and longitudeText the Y, each to four decimals, i.e.
        // 0.1 mm.
        assertEquals("11543.5471", pair.latitudeText);
        assertEquals("22862.2223", pair.longitudeText);
        assertNull(converter.gridZone);
        // The inverse is fed the rounded texts; 0.1 mm is well inside the 1e-8 degree tolerance,
        // about 1 mm.
        CoordinateResult back = GeoProjection.toGeographic(Double.parseDouble(pair.latitudeText),
                Double.parseDouble(pair.longitudeText), converter.geoConfig.getZone());
        assertEquals(LAT, back.latitude, 1e-8);
        assertEquals(LON, back.longitude, 1e-8);
    }

    // References from Snyder's UTM series (USGS PP 1395) on GRS80, computed apart from the app
    @Test
    public void utmAndBackInBothHemispheres() {
        CoordinateConverter converter = new CoordinateConverter(10);
        // coordinateType 2 selects UTM without load or refresh.
        converter.geoConfig.coordinateType = 2;
        CoordPair pair = converter.toCoordPair(LAT, LON);
        // For UTM, latitudeText holds the easting and longitudeText the northing, each checked to
        // 1 mm.
        assertEquals(417843.3084, Double.parseDouble(pair.latitudeText), 0.001);
        assertEquals(3995844.3152, Double.parseDouble(pair.longitudeText), 0.001);
        assertEquals("54S", String.format("%d%C", converter.gridZone.zoneNumber, converter.gridZone.bandLetter));

        CoordinateResult back = new CoordinateResult();
        back.setFromParts(54, 'S', 417843.3084, 3995844.3152);
        assertEquals(LAT, back.latitude, 1e-8);
        assertEquals(LON, back.longitude, 1e-8);

        // Zone 56 is floor((151.2 + 180) / 6) + 1; band H is the sixth 8-degree band from C at 80
        // S; the northing counts from 10,000,000 m at the equator, hence about 6253 km rather than
        // a negative value.
        converter.toCoordPair(-33.85, 151.2);
        assertEquals(56, converter.gridZone.zoneNumber);
        assertEquals('H', converter.gridZone.bandLetter);
        assertEquals(333471.8149, converter.gridZone.easting, 0.001);
        assertEquals(6253018.1693, converter.gridZone.northing, 0.001);
        back.setFromParts(56, 'H', 333471.8149, 6253018.1693);
        assertEquals(-33.85, back.latitude, 1e-8);
        assertEquals(151.2, back.longitude, 1e-8);
    }

    @Test
    public void systemTextsReadBackAsWritten() {
        // A UTM text parses to zone 0, so the 54 in "UTM54S" is not read as a plane zone.
        assertEquals(9, CoordinateConverter.parseZone(CoordinateConverter.formatType("", (short) 3, (short) 9)));
        assertEquals(0, CoordinateConverter.parseZone(CoordinateConverter.formatType("54S", (short) 2, (short) 0)));
        assertEquals("UTM54S", CoordinateConverter.formatType("54S", (short) 2, (short) 0));
        assertEquals("JPN", CoordinateConverter.formatType("", (short) 3, (short) 0));
        // resolveTransform takes formatType's arguments; toGeoCode gives a distinct code for plane
        // zone IX, UTM 54S and a plane type with no zone.
        assertEquals(6677, CoordinateConverter.toGeoCode(CoordinateConverter.resolveTransform("", (short) 3, (short) 9)));
        assertEquals(6691, CoordinateConverter.toGeoCode(CoordinateConverter.resolveTransform("54S", (short) 2, (short) 0)));
        assertEquals(6668, CoordinateConverter.toGeoCode(CoordinateConverter.resolveTransform("", (short) 3, (short) 0)));

        // Seconds are rounded to four decimals, 13.58925 to 13.5893, and minutes and seconds are
        // zero-padded to two digits.
        assertEquals("36°06'13.5893\"", CoordinateConverter.formatDms(LAT));
        // The sign stays on the degrees even when they are 0: -0.5 is -0°30'.
        assertEquals("-0°30'00.0000\"", CoordinateConverter.formatDms(-0.5));
        // The input packs DD.MMSSssss: 36.06135893 is 36°, 06' and 13.5893".
        assertEquals(36 + 6 / 60.0 + 13.5893 / 3600.0, CoordinateConverter.dmsToDegrees(36.06135893), 1e-9);
    }

    // The model file is found through the settings and read with the rows and origin of its version
    @Test
    public void geoidHeightThroughTheLoader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The model version picks the grid: 1601 columns with first row at 15 degrees, or 1201 and
        // 20 for version 220. Rows are 1/60 degree apart, so row (36 - 15) * 60 = 1260 (or 960) is
        // latitude 36, and column 800 is 20 degrees at 1/40 degree per column.
        boolean v2024 = GeoidModel.getModelVersion() != 220;
        int cols = v2024 ? 1601 : 1201;
        int row = (36 - (v2024 ? 15 : 20)) * 60;
        int col = 20 * 40;
        // The file is sized to the whole model, and each corner goes in as a little-endian 32-bit
        // integer at byte 4 * (row * cols + col).
        try (RandomAccessFile file = new RandomAccessFile(GeoidModel.getFilePath(context), "rw")) {
            file.setLength(v2024 ? 13454804L : 8652004L);
            // Each entry is {row offset, column offset, value}; the values are heights in 1e-4 m.
            int[][] corners = {{0, 0, 400000}, {0, 1, 420000}, {1, 0, 410000}, {1, 1, 430000}};
            for (int[] c : corners) {
                file.seek(4L * ((row + c[0]) * cols + col + c[1]));
                file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(c[2]).array());
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("geoid_enabled", true).commit();
        CoordinateConverter converter = new CoordinateConverter(10);
        converter.geoConfig.load(context);
        converter.refresh();
        // The point is midway in both directions, so interpolation averages the corners: (400000 +
        // 420000 + 410000 + 430000) / 4 = 415000, or 41.5 m.
        assertEquals(41.5, converter.computeGeoidHeight(36 + 0.5 / 60, 140 + 0.75 / 60), 1e-6);
        // 10 N lies outside the grid's rows, and the converter answers 999.0 instead of a height.
        assertEquals(999.0, converter.computeGeoidHeight(10.0, 140.0), 0);
    }
}
