/*
 * Runs the OpenStreetMap navigation controller under Robolectric on a fresh controller that
 * create() wires to a laid-out MapView. Phone fixes go in through onLocationChanged, and the
 * results are read back from the controller's overlays and map center. Waypoint files written to
 * the app's data directory are loaded with addTarget and become marker items. Long presses on
 * those markers switch between staking out one point and measuring to two. A layer list file in
 * the layer directory decides which tile sources are drawn.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import app.audio.FileScanner;
import app.overlay.MapManager;
import app.util.Converter;
import gpx.GpxWaypoint;
import gpx.WayPointList;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OsmNavigationControllerTest {
    private Context context;
    private OsmNavigationController controller;
    /**
     * Counts the calls the controller makes to the host callback set in create(); it is not reset,
     * so a second controller built in the same test adds to the same count.
     */
    private int markerButtonUpdates;

    // built the way MainActivity.switchMapType builds the OpenStreetMap controller
    private OsmNavigationController create() {
        // Fields are assigned by hand in this order so the collections, the handler and the
        // manager back-link all exist before initialize() and onCreate() are called.
        OsmNavigationController osm = new OsmNavigationController();
        MapManager manager = new MapManager();
        manager.controller = osm;
        osm.overlayManager = manager;
        osm.overlays = new ArrayList<>();
        osm.handler = new Handler();
        osm.tracks = new ArrayList<>();
        osm.markers = new ArrayList<>();
        // The osmdroid configuration is set before the MapView is constructed, so the view's tile
        // files go under the app's cache directory.
        Configuration.getInstance().setOsmdroidBasePath(context.getCacheDir());
        Configuration.getInstance().setOsmdroidTileCache(context.getCacheDir());
        Configuration.getInstance().setUserAgentValue("jp.garmerix.drgps");
        osm.mapView = new MapView(context);
        // No window lays this view out, so it is measured and laid out by hand at 1080 x 1920 to
        // give centering and projection a real size.
        osm.mapView.measure(1080, 1920);
        osm.mapView.layout(0, 0, 1080, 1920);
        osm.initialize();
        osm.mapMode = 2;
        // Each host callback bumps the counter, so a test can see how many times loading markers
        // called back to the host.
        osm.host = () -> markerButtonUpdates++;
        // onCreate runs last and reads saved preferences, which is how a second controller built
        // after savePreferences() gets the earlier target file back.
        osm.onCreate(context, null);
        return osm;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        controller = create();
    }

    /**
     * Accuracy in metres becomes the radius of the controller's accuracy circle, and altitude is
     * compared with waypoint elevations when staking out.
     */
    private static Location fix(double latitude, double longitude, double altitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Writes two waypoints 0.001 degree of latitude apart (about 111 m) at elevation 44 m, P-1 at
     * 35.000 and Kijun-2 at 35.001, both at longitude 139.0, and returns the path for addTarget.
     */
    private String writeWaypoints() throws Exception {
        WayPointList list = new WayPointList();
        String[] names = {"P-1", "Kijun-2"};
        for (int i = 0; i < 2; i++) {
            GpxWaypoint point = new GpxWaypoint();
            point.name = names[i];
            point.latitude = 35.0 + i * 0.001;
            point.longitude = 139.0;
            point.elevation = 44.0;
            list.add(point);
        }
        String path = FileScanner.getDataDirectory(context) + "site_wpt.gpx";
        Converter.writeFile(path, list.toXml(context));
        return path;
    }

    @Test
    public void phoneFixesMovePositionAccuracyTraceAndMap() {
        // Two fixes about 14 m apart: the map follows, the trace keeps both points, and the
        // accuracy circle takes the second fix's 2 m.
        controller.onLocationChanged(fix(35.0, 139.0, 10.0, 3.0f), 1.2, true, false, false);
        controller.onLocationChanged(fix(35.0001, 139.0001, 10.0, 2.0f), 1.2, true, false, false);

        assertTrue(controller.mapView.getOverlays().contains(controller.locationOverlay));
        assertEquals(35.0001, controller.locationOverlay.getPosition().getLatitude(), 1e-9);
        assertEquals(2, controller.trackOverlay.getActualPoints().size());
        assertEquals(35.0001, controller.mapView.getMapCenter().getLatitude(), 1e-5);
        assertEquals(35.0001, controller.getCurrentPosition().latitude, 1e-9);
        // accuracy circle of 2 m around the fix
        float[] radius = new float[1];
        // The first polygon point lies on the circle, so its distance from the latest fix should
        // equal the 2 m accuracy, within 5 cm.
        Location.distanceBetween(35.0001, 139.0001, controller.polygonOverlay.getActualPoints().get(0).getLatitude(),
                controller.polygonOverlay.getActualPoints().get(0).getLongitude(), radius);
        assertEquals(2.0, radius[0], 0.05);

        // tracking off (map lock): the trace is cleared and fixes no longer move the map
        controller.setFollowEnabled(false);
        // After reset the next fix gives a one-point trace, while the center stays at 35.0001 even
        // though this fix is about 1.4 km away.
        controller.reset();
        controller.onLocationChanged(fix(35.01, 139.01, 10.0, 2.0f), 1.2, true, false, false);
        assertEquals(1, controller.trackOverlay.getActualPoints().size());
        assertEquals(35.0001, controller.mapView.getMapCenter().getLatitude(), 1e-5);
    }

    @Test
    public void waypointFilePutsMarkersOnTheMapAndSearchFindsThem() throws Exception {
        String path = writeWaypoints();
        // With true, loading also calls the host once, as the counter shows below.
        controller.addTarget(path, true);

        assertTrue(controller.mapView.getOverlays().contains(controller.markerOverlay));
        assertEquals(2, controller.markerOverlay.size());
        OverlayItem second = controller.markerOverlay.getItem(1);
        assertEquals(35.001, second.getPoint().getLatitude(), 1e-9);
        // Items keep file order and each drawable carries the waypoint name as its label, so index
        // 1 is Kijun-2.
        assertEquals("Kijun-2", ((MarkerIconDrawable) second.getDrawable()).label);
        assertEquals(1, markerButtonUpdates);

        // The lowercase query still matches Kijun-2, and a match recenters the map on that marker;
        // no match returns false.
        assertTrue(controller.findMarker("kijun"));
        assertEquals(35.001, controller.mapView.getMapCenter().getLatitude(), 1e-5);
        assertFalse(controller.findMarker("nothing"));

        // the target file comes back with the next map
        controller.savePreferences();
        // The new controller reads the same preferences, so its onCreate reloads both markers from
        // the saved path.
        assertEquals(2, create().markerOverlay.size());

        // An empty path with false clears every marker item.
        controller.addTarget("", false);
        assertEquals(0, controller.markerOverlay.size());
    }

    @Test
    public void longPressStakesOutAndSecondMarkerAddsDistances() throws Exception {
        controller.addTarget(writeWaypoints(), false);
        OverlayItem target = controller.markers.get(0);
        OverlayItem other = controller.markers.get(1);
        // A long press on an unselected marker starts staking it out, and its drawable switches to
        // state 2.
        controller.onItemLongPress(0, target);
        assertTrue(controller.isNavigating());
        assertEquals(2, ((MarkerIconDrawable) target.getDrawable()).state);

        // 1 m south of the target, 45.30 m high with a 1.20 m antenna over a 44.00 m point
        controller.onLocationChanged(fix(35.0 - 1.0 / 110950.6, 139.0, 45.30, 0.5f), 1.20, true, false, false);
        // An offset of 1/110950.6 degree of latitude is 1 m here, so the horizontal distance is
        // 1.00 m; the height is 45.30 - 1.20 - 44.00 = 0.10 m, with the antenna height taken off
        // the fix altitude before comparing with the point's elevation.
        assertEquals(1.0, controller.accuracyOverlay.distances[0], 0.01);
        assertEquals(0.10, controller.accuracyOverlay.distances[2], 1e-4);

        // A long press on a second marker while staking out switches to edit mode, which measures
        // from the fix to both markers.
        controller.onItemLongPress(1, other);
        assertTrue(controller.isEditing());
        controller.onLocationChanged(fix(35.0 - 1.0 / 110950.6, 139.0, 45.30, 0.5f), 1.20, true, false, false);
        assertEquals(1.0, controller.distanceOverlay.distance1[0], 0.01);
        // distance2 is to Kijun-2: it lies 0.001 degree north of P-1, about 110.95 m, and the fix
        // is 1 m south of P-1, so about 112 m.
        assertEquals(112.0, controller.distanceOverlay.distance2[0], 1.0);

        // Pressing the first target again ends both modes and clears the selection.
        controller.onItemLongPress(0, target);
        assertFalse(controller.isNavigating());
        assertFalse(controller.isEditing());
        assertNull(controller.selectedMarker);
    }

    @Test
    public void layersComeFromTheLayerListAndPictureLayerFollowsBitOne() throws Exception {
        OnlineTileSourceBase source = (OnlineTileSourceBase) controller.mapView.getTileProvider().getTileSource();
        // With no user layer file, the base source is OpenStreetMap's standard tile server and
        // there is no picture overlay yet.
        assertEquals("https://tile.openstreetmap.org/", source.getBaseUrl());
        assertEquals("https://www.openstreetmap.org/copyright", controller.copyrightUrl);
        assertNull(controller.mapOverlay);

        // a user layer file with two visible layers: the second is drawn over the base map
        Converter.writeFile(FileScanner.getLayerDir(context) + "osm_layer_source_list.xml",
                "<layers><layer><id>100</id><name>Base</name><url>https://tiles.example/base/</url>"
                + "<extension>.png</extension><flags>2</flags><minZoom>0</minZoom><maxZoom>18</maxZoom></layer>"
                + "<layer><id>101</id><name>Photo</name><url>https://tiles.example/photo/</url>"
                + "<extension>.jpg</extension><flags>2</flags><minZoom>2</minZoom><maxZoom>18</maxZoom></layer></layers>");
        // Bit one of layerFlags (value 1) enables the picture overlay; reloadLayers reads the
        // file, makes the first layer the base source and puts the second in mapOverlay.
        controller.layerFlags = 1;
        controller.reloadLayers();
        source = (OnlineTileSourceBase) controller.mapView.getTileProvider().getTileSource();
        assertEquals("https://tiles.example/base/", source.getBaseUrl());
        assertTrue(controller.mapView.getOverlays().contains(controller.mapOverlay));
        assertTrue(controller.mapOverlay.isEnabled());
        controller.layerFlags = 0;
        // applyLayerFlags rereads the bit without reloading the file, so clearing it disables the
        // existing overlay.
        controller.applyLayerFlags();
        assertFalse(controller.mapOverlay.isEnabled());
    }
}
