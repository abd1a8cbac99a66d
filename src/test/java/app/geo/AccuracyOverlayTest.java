/*
 * Lays out a 1080 by 1920 MapView at zoom 20 centred on 35 N 139 E and builds an AccuracyOverlay
 * with its fields set by hand. Each test calls updateFromLocation with the view, a fix and a third
 * number, then reads lastZone and scale. draw writes its texts through a Canvas that records each
 * drawText call instead of painting, and the tests match those texts and the tone played near the
 * target.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;

import app.audio.BeepPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class AccuracyOverlayTest {
    private MapView mapView;
    private AccuracyOverlay overlay;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // osmdroid's base path and tile cache go to the app's cache folder before the MapView is
        // created.
        Configuration.getInstance().setOsmdroidBasePath(context.getCacheDir());
        Configuration.getInstance().setOsmdroidTileCache(context.getCacheDir());
        mapView = new MapView(context);
        mapView.measure(1080, 1920);
        // Layout gives the view its 1080 by 1920 bounds before it is zoomed and centred.
        mapView.layout(0, 0, 1080, 1920);
        mapView.getController().setZoom(20.0);
        mapView.getController().setCenter(new GeoPoint(35.0, 139.0));
        // the fields OsmNavigationController.initialize sets
        overlay = new AccuracyOverlay();
        overlay.paint = new Paint();
        overlay.textBounds = new Rect();
        overlay.distances = new float[3];
        overlay.currentPos = new GeoPoint(0.0, 0.0);
        overlay.toneBeeper = new BeepPlayer();
        overlay.lastZone = -1;
        overlay.density = 1.0f;
        overlay.setEnabled(true);
    }

    /**
     * A gps Location with only position, altitude and accuracy set.
     */
    private static Location fix(double latitude, double longitude, double altitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void stakeOutShowsDistanceNorthEastOffsetsAndHeight() {
        // target 1.299 m north and 0.750 m east of the fix: 1.5 m at 30 degrees
        double north = 1.299 / 110950.6;
        double east = 0.75 / (111319.5 * Math.cos(Math.toRadians(35.0)));
        overlay.target = new GeoPoint(35.0 + north, 139.0 + east);
        // The expected dh is 45.30 - 44.0 - 1.20 = 0.100: fix altitude, minus altitudeRef, minus
        // the third argument.
        overlay.altitudeRef = 44.0;
        overlay.updateFromLocation(mapView, fix(35.0, 139.0, 45.30, 0.5f), 1.20);

        final List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        overlay.draw(canvas, mapView, false);

        // Texts 0, 2 and 4 are the distance and two offset lines: dy carries the east offset with
        // the bearing, dx the north offset with the height difference.
        assertEquals("1.500", texts.get(0));
        assertTrue(texts.get(2), texts.get(2).matches("dy= {3}0\\.75\\d a=30\\.\\d\\d°"));
        assertTrue(texts.get(4), texts.get(4).matches("dx= {3}1\\.29\\d dh=0\\.100"));
        // 1-2 m is zone 4: rings of 0.20 and 0.60 m
        assertEquals(4, overlay.lastZone);
        // scale comes out exactly 20.0 with the map at zoom 20.
        assertEquals(20.0, overlay.scale, 0.0);
    }

    @Test
    public void closeToTargetWithPreciseFixBeeps() {
        // A target 0.01 m north and a fix accurate to 0.02 m give the closest zone, 0, and one
        // ToneGenerator tone.
        overlay.target = new GeoPoint(35.0 + 0.01 / 110950.6, 139.0);
        overlay.updateFromLocation(mapView, fix(35.0, 139.0, 0.0, 0.02f), 0.0);

        assertEquals(0, overlay.lastZone);
        assertEquals(25, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
