/*
 * Writes a WayPointList to a GPX file with toXml and reads it back with load. The survey header in
 * SurveySettings must come back, along with each waypoint's position, time and coordinate fields,
 * and the base station attached to one point. The first point has transform type 3, a zone number
 * and a base station; the second has type 2, a zone name and no station. A second test checks that
 * GPX numbers are written with a decimal point while the default locale uses a comma.
 */
package gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.audio.FileScanner;
import app.gnss.BaseStation;
import app.survey.SurveySettings;
import app.util.Converter;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WayPointListTest {
    @Test
    public void gpxFileRoundTripsPointsHeaderAndBaseStation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WayPointList list = new WayPointList();
        SurveySettings s = list.getSettings();
        s.session = "45A";
        // The & here, and the < > in the antenna name, must survive XML escaping.
        s.workerName = "Sato & Co";
        s.surveyType = "RTK";
        s.startPointNumber = 300;
        s.rcvName = "RCV 1";
        s.antNum = "A-77";
        s.refPosNum = "P12";
        s.refAntName = "ANT <X>";
        s.refInterval = 1.0f;
        s.refMinElevation = 15;
        s.refAntBottom = 1.5;
        s.refAntConst = 0.25;

        BaseStation base = new BaseStation();
        base.ecef[0] = -3959340.2;
        base.ecef[1] = 3352854.5;
        base.ecef[2] = 3697471.3;
        // The antenna height goes through setAntennaHeight; the loaded station shows 1.75 in its
        // antennaHeight field.
        base.setAntennaHeight(1.75);
        base.host = "caster.example";
        base.mountPoint = "MP01";
        base.definedCoordinateType = 3;
        base.hasGridCoordinates = true;
        base.geoidSystem = "GSIGEO2011";
        base.geoid = 36.7;
        base.gridX = -35000.25;
        base.gridY = -5000.5;
        base.jgdSystem = 9;

        GpxWaypoint plane = new GpxWaypoint();
        plane.latitude = 35.6812345678;
        plane.longitude = 139.7654321;
        plane.elevation = 3.25;
        plane.geoidHeight = 36.71;
        plane.time = new Date(1700000000123L);
        plane.name = "No.1 <a>";
        plane.pointNumber = 301;
        plane.coordGeneration = "JGD2011_R";
        plane.coordTransformType = 3;
        plane.zone = 9;
        plane.transformedX = -35750.1234;
        plane.transformedY = -6510.5;
        plane.geoidSystem = "GSIGEO2011";
        plane.carrierWaveSats = "G:8 R:4";
        plane.receiverName = "RCV 1";
        plane.antennaHeightNote = 1.6;
        plane.baseStation = base;
        list.add(plane);

        GpxWaypoint utm = new GpxWaypoint();
        utm.latitude = 35.1;
        utm.longitude = 139.2;
        utm.name = "U";
        utm.coordTransformType = 2;
        utm.coordTransformName = "54S";
        utm.transformedX = 381234.5;
        utm.transformedY = 3884567.25;
        utm.carrierWaveSats = "B:0";
        list.add(utm);

        // Written under the base directory and deleted right after loading.
        String path = FileScanner.getBaseDir(context) + "45A_wpt.gpx";
        Converter.writeFile(path, list.toXml(context));
        WayPointList back = new WayPointList();
        back.load(path, false);
        new File(path).delete();

        SurveySettings r = back.getSettings();
        assertEquals("45A", r.session);
        assertEquals("Sato & Co", r.workerName);
        assertEquals("RTK", r.surveyType);
        assertEquals(300, r.startPointNumber);
        assertEquals("A-77", r.antNum);
        assertEquals("P12", r.refPosNum);
        assertEquals("ANT <X>", r.refAntName);
        assertEquals(15, r.refMinElevation);
        assertEquals(1.75, r.getTotalHeight(), 1e-9);
        // Set by load once the file's header has been read.
        assertTrue(r.headerFilled);

        assertEquals(2, back.size());
        GpxWaypoint p = back.get(0);
        // Zero tolerance: latitude and longitude are written with enough digits to parse back
        // exactly.
        assertEquals(35.6812345678, p.latitude, 0);
        assertEquals(139.7654321, p.longitude, 0);
        assertEquals(3.25, p.elevation, 1e-9);
        // The time keeps its milliseconds.
        assertEquals(1700000000123L, p.time.getTime());
        assertEquals("No.1 <a>", p.name);
        assertEquals(301, p.pointNumber);
        assertEquals("JGD2011_R", p.coordGeneration);
        assertEquals(3, p.coordTransformType);
        assertEquals(9, p.zone);
        assertEquals(-35750.1234, p.transformedX, 1e-9);

        BaseStation b = p.baseStation;
        assertEquals("caster.example", b.host);
        assertEquals("MP01", b.mountPoint);
        assertEquals(3, b.definedCoordinateType);
        assertEquals(1.75, b.antennaHeight, 1e-9);
        assertTrue(b.hasGridCoordinates);
        assertEquals(-35000.25, b.gridX, 1e-9);
        assertEquals(9, b.jgdSystem);
        assertEquals(36.7, b.geoid, 1e-9);
        // the geodetic position of the station is known right after loading
        assertEquals(base.geodetic[0], b.geodetic[0], 1e-9);
        // Compared to 1e-3 m, since the antenna-shifted position is worked out again on load.
        assertEquals(base.ecefWithAntenna[2], b.ecefWithAntenna[2], 1e-3);
        assertTrue(back.isSameBase(base));
        b.ecef[0] += 0.01;
        // Moving the loaded station 1 cm in X is enough for isSameBase to report a different base.
        assertFalse(back.isSameBase(base));

        GpxWaypoint u = back.get(1);
        assertEquals(2, u.coordTransformType);
        assertEquals("54S", u.coordTransformName);
        assertEquals(3884567.25, u.transformedY, 1e-9);
        // "B:0" is read back as an empty string.
        assertEquals("", u.carrierWaveSats);
        // A point written without a base station loads with none.
        assertEquals(null, u.baseStation);
    }

    // A device whose locale writes decimal commas still writes GPX numbers with points
    @Test
    public void numbersKeepTheirPointUnderACommaLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // Germany's number format uses a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            GpxWaypoint wp = new GpxWaypoint();
            wp.elevation = 3.25;
            wp.time = new Date(1700000000123L);
            wp.antennaHeightNote = 1.6;
            String gpx = wp.toGpxString("");
            // Elevation is written with four decimals and the antenna height note with three, the
            // latter in the b: namespace.
            assertTrue(gpx.contains("<ele>3.2500</ele>"));
            assertTrue(gpx.contains("<b:antennaHeightNote>1.600</b:antennaHeightNote>"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
