/*
 * Robolectric tests for the main screen's map, driven by the phone's own location provider with no
 * receiver connected. Setup grants the screen's permissions, makes the service bindable and builds
 * MainActivity. pickMap then swaps the map controller through the map spinner, and phoneFix feeds
 * a Location through the shadow LocationManager. Each test casts activity.mapController to the
 * controller the chosen spinner position creates: position 2 gives the OSM controller, position 1
 * the Google one.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import app.audio.FileScanner;
import app.geo.OsmNavigationController;
import app.geo.TrackNavigationController;
import app.util.Converter;
import com.google.android.gms.maps.GoogleMap;
import gpx.GpxWaypoint;
import gpx.WayPointList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import start.ServiceHost;

// The map spinner, waypoints and stake-out on the OSM map, and the phone's location with no receiver.
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapTest {
    /**
     * Rebuilt before every test, so each test starts from a fresh screen.
     */
    private MainActivity activity;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants MainActivity.PERMS ahead of time so the screen can register for location updates
        // without asking.
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        ServiceHost.bindable(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the screen posted while starting, so the map and spinner are ready when
        // the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Changing the selection only fires the spinner's listener once the main looper runs, and that
     * listener replaces mapController.
     */
    private void pickMap(int type) {
        ((Spinner) activity.findViewById(R.id.spnMap)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the phone's location provider reports a fix
    private void phoneFix(double latitude, double longitude, double altitude, float accuracy, float bearing) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        // The shadow LocationManager passes the fix to the screen's registered listeners, and
        // idling lets any posted map updates run.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapSpinnerShowsThePositionOnOsmAndOnGoogle() {
        pickMap(2);
        phoneFix(35.0, 139.0, 10.0, 3.0f, 0.0f);
        OsmNavigationController osm = (OsmNavigationController) activity.mapController;
        assertEquals(35.0, osm.locationOverlay.getPosition().getLatitude(), 1e-9);
        // fab2 long press locks the map: no tracking, trace cleared
        activity.findViewById(R.id.fab2).performLongClick();
        // After the lock, following is off and the track overlay holds no points, even though a
        // fix was just drawn.
        assertFalse(osm.following);
        assertEquals(0, osm.trackOverlay.getActualPoints().size());

        // Switching to the Google map: the marker, the accuracy circle and the camera must all
        // follow the next fix.
        pickMap(1);
        phoneFix(35.001, 139.002, 10.0, 2.0f, 0.0f);
        GoogleMap map = ((TrackNavigationController) activity.mapController).googleMap;
        assertEquals(35.001, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(139.002, map.markers.get(0).getPosition().longitude, 1e-9);
        // The circle's radius is the fix's accuracy of 2.0 m, passed through unchanged.
        assertEquals(2.0, map.circles.get(0).getRadius(), 1e-9);
        assertEquals(35.001, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void waypointFileFromTheDataScreenShowsMarkersAndStakesOut() throws Exception {
        pickMap(2);
        // Two waypoints 0.001 degree of latitude apart at the same longitude, written as GPX into
        // the data directory that the picker returns.
        WayPointList list = new WayPointList();
        for (int i = 0; i < 2; i++) {
            GpxWaypoint point = new GpxWaypoint();
            point.name = "P-" + i;
            point.latitude = 35.0 + i * 0.001;
            point.longitude = 139.0;
            point.elevation = 44.0;
            list.add(point);
        }
        String path = FileScanner.getDataDirectory(activity) + "site_wpt.gpx";
        Converter.writeFile(path, list.toXml(activity));

        // The context item starts a file picker; the test checks its mode extra, then answers
        // RESULT_OK with the file path, as the picker would.
        activity.onContextItemSelected(new RoboMenuItem(301));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(1002, pick.getIntExtra("mode", 0));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", path));
        OsmNavigationController osm = (OsmNavigationController) activity.mapController;
        // One marker for each waypoint in the file.
        assertEquals(2, osm.markerOverlay.size());

        // long press on the first marker: stake-out to it; a fix 1 m south of it
        osm.onItemLongPress(0, osm.markers.get(0));
        phoneFix(35.0 - 1.0 / 110950.6, 139.0, 45.30, 0.5f, 0.0f);
        // The tolerance of 0.01 lets the stake-out distance be off by at most 1 cm from the 1 m
        // offset.
        assertEquals(1.0, osm.accuracyOverlay.distances[0], 0.01);
    }

    @Test
    public void phoneLocationWithoutReceiverTurnsTheCompassAndMovesTheMap() {
        pickMap(2);
        // The bearing of 90 degrees is what the compass view must take as its azimuth when no
        // receiver is connected.
        phoneFix(35.5, 139.5, 10.0, 3.0f, 90.0f);
        // The compass keeps azimuth in a private field, so the test reads it by reflection.
        assertEquals(90.0f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.ortCompass), "azimuth"), 0.0f);
        OsmNavigationController osm = (OsmNavigationController) activity.mapController;
        assertEquals(35.5, osm.mapView.getMapCenter().getLatitude(), 1e-5);
        // The map is centred on the phone's fix while receiverMode stays false.
        assertFalse(osm.receiverMode);
    }
}
