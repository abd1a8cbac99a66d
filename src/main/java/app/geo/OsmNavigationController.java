/*
 * Drives an osmdroid MapView. reloadLayers turns the visible entries of the layer list into a base
 * tile source and an optional picture TilesOverlay. Each fix passed to onLocationChanged moves the
 * position marker, redraws the accuracy circle, extends the trace and feeds whichever stake-out
 * overlay is enabled. Long presses reach selectMarker: its first pick aims AccuracyOverlay at that
 * marker, its second enables DistanceOverlay between the two, and stopNavigation turns both off.
 * initialize must run before onCreate, and the lifecycle callbacks start and stop the compass and
 * the stake-out tone.
 */
package app.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import app.audio.BeepPlayer;
import app.overlay.MapManager;
import gpx.LayerSource;
import jp.garmerix.drgps.R;
import xmlbase.GpxElementBase;

/**
 * Map controller on osmdroid: tiles from the layer list, the position marker with its accuracy
 * circle and trace, the waypoint markers of the loaded GPX files, and the stake-out overlays
 * (AccuracyOverlay to one marker, DistanceOverlay between two).
 */
public final class OsmNavigationController extends BaseNavigationController
        implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    public ITileSource tileSource;
    public MapManager overlayManager;
    /**
     * Holds only the picture-layer TilesOverlay added in reloadLayers, so setSatelliteEnabled
     * switches that layer and nothing else.
     */
    public ArrayList<Overlay> overlays;
    public Marker locationOverlay;
    public CompassOverlay compassOverlay;
    /**
     * False until the first fix has centred the map; onLocationChanged then sets it and leaves it
     * set.
     */
    public boolean followLocation;
    public Handler handler;
    public Polyline trackOverlay;
    public ItemizedIconOverlay<OverlayItem> markerOverlay;
    public OverlayItem selectedMarker;
    public OverlayItem secondMarker;
    // the marker listener MainActivity builds (MultiEventHandler kind 17)
    public Object refreshTask;
    /**
     * Every fix is appended and nothing trims it, so the trace grows until reset() clears it.
     */
    public ArrayList<GeoPoint> tracks;
    public Polygon polygonOverlay;
    public ArrayList<OverlayItem> markers;
    public InfoWindow infoWindow;
    public MapView mapView;
    public AccuracyOverlay accuracyOverlay;
    public DistanceOverlay distanceOverlay;
    public GeoPoint position;
    /**
     * The last fix, kept so a new target, onRefresh or a second marker can be computed at once
     * instead of waiting for the next fix.
     */
    public Location lastLocation;
    public double antennaHeight;

    /**
     * Builds both stake-out overlays disabled. onCreate reads them for the screen density, so this
     * has to run first.
     */
    @Override
    public void initialize() {
        accuracyOverlay = new AccuracyOverlay();
        accuracyOverlay.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accuracyOverlay.textBounds = new Rect();
        accuracyOverlay.distances = new float[3];
        accuracyOverlay.currentPos = new GeoPoint(0.0, 0.0);
        accuracyOverlay.toneBeeper = new BeepPlayer();
        accuracyOverlay.lastZone = -1;
        accuracyOverlay.scale = 1.0;
        accuracyOverlay.setEnabled(false);
        distanceOverlay = new DistanceOverlay();
        distanceOverlay.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        distanceOverlay.distance1 = new float[3];
        distanceOverlay.distance2 = new float[3];
        distanceOverlay.currentPos = new GeoPoint(0.0, 0.0);
        distanceOverlay.setEnabled(false);
    }

    /**
     * Neither creates nor null-checks mapView, overlayManager, markers, tracks or overlays, so
     * they must be assigned before this call.
     */
    @Override
    public void onCreate(Context context, Bundle state) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        accuracyOverlay.density = density;
        distanceOverlay.density = density;
        mapView.setMultiTouchControls(true);
        mapView.addMapListener(overlayManager);
        polygonOverlay = new Polygon(mapView);
        polygonOverlay.setFillColor(0x301E90FF);
        polygonOverlay.setStrokeColor(0x801E90FF);
        polygonOverlay.setStrokeWidth(1.0f * density);
        polygonOverlay.setInfoWindow(null);
        trackOverlay = new Polyline(mapView);
        trackOverlay.setColor(0xC0FF4000);
        trackOverlay.setWidth(2.0f * density);
        trackOverlay.setInfoWindow(null);
        locationOverlay = new Marker(mapView);
        locationOverlay.setIcon(context.getResources().getDrawable(R.drawable.green_circle));
        locationOverlay.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        locationOverlay.setInfoWindow(null);
        locationOverlay.setEnabled(false);
        compassOverlay = new CompassOverlay(context, mapView);
        // The overlay shows the same markers list that refreshMarkers fills and findMarker
        // searches, and it sends taps and long presses to this object.
        markerOverlay = new ItemizedIconOverlay<>(markers, this, context);
        infoWindow = new MarkerBubble(mapView);
        // osmdroid draws overlays in list order, so the accuracy circle lies lowest and the
        // compass is drawn on top; the picture layer is later put at index 0, below all of them.
        List<Overlay> list = mapView.getOverlays();
        list.add(polygonOverlay);
        list.add(trackOverlay);
        list.add(markerOverlay);
        list.add(locationOverlay);
        list.add(accuracyOverlay);
        list.add(distanceOverlay);
        list.add(compassOverlay);
        reloadLayers();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Floats are used because the preferences store the last position and zoom as floats;
        // these defaults apply only when nothing has been saved yet.
        double latitude = prefs.getFloat("lastLati", 35.681236f);
        double longitude = prefs.getFloat("lastLong", 139.767125f);
        double zoom = prefs.getFloat("zoom", 16.0f);
        // a map rebuilt on the same screen (map type switch) opens where the last one was
        if (state != null && state.containsKey("osmLatitude")) {
            latitude = state.getDouble("osmLatitude");
            longitude = state.getDouble("osmLongitude");
            zoom = state.getDouble("osmZoom");
        } else if (lastTarget != null) {
            latitude = lastTarget.latitude;
            longitude = lastTarget.longitude;
        }
        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(new GeoPoint(latitude, longitude));
        loadPreferences();
    }

    // Tiles come from the layer list: the first visible layer is the base map, a second visible
    // one is the picture layer drawn over it while layer bit 1 is set.
    @Override
    public void reloadLayers() {
        // Refills the inherited layers list before the scan below.
        loadLayerList(false);
        LayerSource base = null;
        LayerSource picture = null;
        // A scan over layers A (hidden), B, C and D (all visible) gives base B and picture C; D is
        // ignored.
        for (LayerSource layer : layers) {
            if ((layer.flags & GpxElementBase.FLAG_VISIBLE) != 0) {
                if (base == null) {
                    base = layer;
                } else if (picture == null) {
                    picture = layer;
                }
            }
        }
        // With no visible layer the first entry is still used as base; with an empty list the tile
        // source is left as it was.
        if (base == null && layers.size() > 0) {
            base = layers.get(0);
        }
        if (base != null) {
            tileSource = tileSourceOf(base);
            copyrightUrl = base.attribution.copyrightUrl;
            mapView.setTileSource(tileSource);
        }
        // The previous picture overlay is removed from the map and from overlays and then
        // detached, so repeated reloads do not stack layers.
        if (mapOverlay != null) {
            mapView.getOverlays().remove(mapOverlay);
            overlays.remove(mapOverlay);
            mapOverlay.onDetach(mapView);
            mapOverlay = null;
            mapLayer = null;
        }
        if (picture != null) {
            mapLayer = new MapTileProviderBasic(context, tileSourceOf(picture));
            mapOverlay = new TilesOverlay(mapLayer, context);
            // Tiles that have not loaded yet are drawn transparent, so the base map shows through
            // instead of the loading grid.
            mapOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
            mapOverlay.setLoadingLineColor(Color.TRANSPARENT);
            overlays.add(mapOverlay);
            mapView.getOverlays().add(0, mapOverlay);
        }
        applyLayerFlags();
        mapView.invalidate();
    }

    /**
     * Each layer gets its own source name from its id, which keeps tiles of different layers apart
     * in osmdroid's cache; tiles are 256 px and come from one URL.
     */
    private static XYTileSource tileSourceOf(LayerSource layer) {
        return new XYTileSource("layer" + layer.id, layer.minZoom, layer.maxZoom, 256,
                layer.extension, new String[] {layer.url}, layer.attribution.organization);
    }

    @Override
    public void setSatelliteEnabled(boolean useSatellite) {
        for (Overlay overlay : overlays) {
            overlay.setEnabled(useSatellite);
        }
        mapView.invalidate();
    }

    // A phone or receiver fix: position marker, accuracy circle, trace, stake-out and follow.
    // The second argument is the antenna height, the fourth turns the map to the fix's bearing.
    @Override
    public void onLocationChanged(Location location, double antennaHeight, boolean active,
            boolean rotateMap, boolean tiltActive) {
        lastLocation = location;
        this.antennaHeight = antennaHeight;
        lastUpdate = System.currentTimeMillis();
        // The altitude is kept in the point because selectMarker takes the target's altitude from
        // its GeoPoint.
        position = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAltitude());
        locationOverlay.setPosition(position);
        locationOverlay.setEnabled(true);
        // The circle's radius is the fix's accuracy in metres; for example, an accuracy of 3.5
        // gives a 3.5 m circle around the position.
        polygonOverlay.setPoints(Polygon.pointsAsCircle(position, location.getAccuracy()));
        tracks.add(position);
        trackOverlay.setPoints(tracks);
        // Each stake-out overlay is updated only while enabled, that is, while selectMarker has a
        // target or a second marker.
        if (accuracyOverlay.isEnabled()) {
            accuracyOverlay.updateFromLocation(mapView, location, antennaHeight);
        }
        if (distanceOverlay.isEnabled()) {
            distanceOverlay.updateDistances(location);
        }
        // The map is turned by the negative bearing so the heading points up, while the overlays
        // get the bearing itself. With rotation on but no bearing in the fix, the current
        // orientation is left unchanged.
        if (rotateMap && location.hasBearing()) {
            mapView.setMapOrientation(-location.getBearing());
            accuracyOverlay.rotation = location.getBearing();
            distanceOverlay.rotation = location.getBearing();
        } else if (!rotateMap && mapView.getMapOrientation() != 0.0f) {
            mapView.setMapOrientation(0.0f);
            accuracyOverlay.rotation = 0.0f;
            distanceOverlay.rotation = 0.0f;
        }
        // the first fix always centres the map; later ones only while following
        if ((following || !followLocation) && !accuracyOverlay.autoZoom) {
            // While a stake-out target uses auto zoom, no fix centres the map, not even the first.
            // A copy is passed so the map centre is a separate object from the point stored in
            // tracks and in the marker.
            mapView.getController().setCenter(position.clone());
            followLocation = true;
        }
        // With active false the state is updated but the map is redrawn only by a later
        // invalidate, such as onRefresh.
        if (active) {
            mapView.invalidate();
        }
    }

    @Override
    public void onRefresh() {
        // Recomputes the stake-out display from the stored fix without changing the trace.
        if (accuracyOverlay.isEnabled() && lastLocation != null) {
            accuracyOverlay.updateFromLocation(mapView, lastLocation, antennaHeight);
        }
        mapView.invalidate();
    }

    @Override
    public void setFollowEnabled(boolean followMyPosition) {
        super.setFollowEnabled(followMyPosition);
        // Centring happens only once a fix has arrived; otherwise only the inherited flag changes.
        if (followMyPosition && position != null) {
            mapView.getController().setCenter(position.clone());
        }
    }

    // clears the trace
    @Override
    public void reset() {
        // Only the trace is cleared; the position marker and the accuracy circle stay where they
        // are.
        tracks.clear();
        trackOverlay.setPoints(tracks);
        mapView.invalidate();
    }

    @Override
    public void onTargetChanged(boolean changeZoom) {
        refreshMarkers(changeZoom);
    }

    @Override
    public void onTargetListChanged(boolean changeZoom) {
        refreshMarkers(changeZoom);
    }

    /**
     * Both target callbacks end here: the markers list is rebuilt from targetList and navList, and
     * the map zooms to fit them only when asked.
     */
    private void refreshMarkers(boolean changeZoom) {
        MapManager.showMarkers(context, markerOverlay, targetList, navList);
        if (changeZoom) {
            MapManager.zoomToMarkers(mapView, markers);
        }
        mapView.invalidate();
    }

    // Marker search: centres the first marker whose name holds the text and shows its bubble.
    public boolean findMarker(String text) {
        OverlayItem item = MapManager.findMarker(markers, text);
        if (item == null) {
            return false;
        }
        // Following is switched off first: followLocation is already true after the first fix, so
        // later fixes no longer re-centre the map away from the found marker.
        setFollowEnabled(false);
        mapView.getController().setCenter(new GeoPoint(item.getPoint()));
        onItemSingleTapUp(markers.indexOf(item), item);
        return true;
    }

    @Override
    public boolean onItemSingleTapUp(int index, OverlayItem item) {
        // Returning true marks the tap as handled, so osmdroid does not pass it on to other
        // listeners.
        infoWindow.open(item, (GeoPoint) item.getPoint(), 0, 0);
        return true;
    }

    @Override
    public boolean onItemLongPress(int index, OverlayItem item) {
        selectMarker(item);
        return true;
    }

    // The first marker picked is the stake-out target; a second one adds the two-point
    // distances; picking the target again ends both.
    public void selectMarker(OverlayItem item) {
        // Picking the current target again ends the stake-out and also drops any second marker.
        if (item == selectedMarker) {
            stopNavigation();
        } else if (selectedMarker == null) {
            // Drawable state 2 marks the target, 1 the second marker and 0 an unpicked marker.
            selectedMarker = item;
            ((MarkerIconDrawable) item.getDrawable()).setState(2);
            GeoPoint target = (GeoPoint) item.getPoint();
            accuracyOverlay.target = target;
            accuracyOverlay.altitudeRef = target.getAltitude();
            accuracyOverlay.lastZone = -1;
            // Auto zoom is taken from the current setting at each new target.
            accuracyOverlay.autoZoom = naviAutoZoom;
            accuracyOverlay.setEnabled(true);
            setFollowEnabled(false);
            // Without a stored fix the overlay is enabled but shows nothing until
            // onLocationChanged feeds it.
            if (lastLocation != null) {
                accuracyOverlay.updateFromLocation(mapView, lastLocation, antennaHeight);
            }
        } else {
            // Only one second marker is kept: a new pick resets the previous one's icon before
            // replacing it.
            if (secondMarker != null) {
                ((MarkerIconDrawable) secondMarker.getDrawable()).setState(0);
            }
            secondMarker = item;
            ((MarkerIconDrawable) item.getDrawable()).setState(1);
            distanceOverlay.from = selectedMarker.getPoint();
            distanceOverlay.to = item.getPoint();
            // Without a fix, secondMarker is set but isEditing stays false until another second
            // pick happens after a fix arrives.
            distanceOverlay.setEnabled(lastLocation != null);
            if (lastLocation != null) {
                distanceOverlay.updateDistances(lastLocation);
            }
        }
        // Every pick ends with a redraw and a refresh of the host's find-marker button.
        mapView.invalidate();
        host.updateFindMarkerButton();
    }

    /**
     * Resets both icons, disables both overlays and stops the tone. It neither redraws nor
     * notifies the host; selectMarker does both after calling it.
     */
    public void stopNavigation() {
        if (selectedMarker != null) {
            ((MarkerIconDrawable) selectedMarker.getDrawable()).setState(0);
        }
        if (secondMarker != null) {
            ((MarkerIconDrawable) secondMarker.getDrawable()).setState(0);
        }
        selectedMarker = null;
        secondMarker = null;
        accuracyOverlay.setEnabled(false);
        accuracyOverlay.toneBeeper.tone.stopTone();
        distanceOverlay.setEnabled(false);
    }

    @Override
    public boolean isNavigating() {
        // Navigating and editing are exactly the enabled flags of the two stake-out overlays.
        return accuracyOverlay.isEnabled();
    }

    @Override
    public boolean isEditing() {
        return distanceOverlay.isEnabled();
    }

    @Override
    public void setNaviAutoZoom(boolean naviAutoZoom) {
        super.setNaviAutoZoom(naviAutoZoom);
        // Auto zoom is turned on only while a target is being staked out; without a target,
        // selectMarker copies the setting on the next pick.
        accuracyOverlay.autoZoom = naviAutoZoom && accuracyOverlay.isEnabled();
    }

    @Override
    public LatLng getCurrentPosition() {
        // Returns (0, 0) before the first fix.
        return position == null ? new LatLng(0.0, 0.0) : new LatLng(position.getLatitude(), position.getLongitude());
    }

    @Override
    public float getZoom() {
        return (float) mapView.getZoomLevelDouble();
    }

    @Override
    public LatLng getTarget() {
        // Reports the map's centre, not the stake-out target.
        return new LatLng(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude());
    }

    // moves the map's centre to a position (session fix, seek-bar nudges)
    @Override
    public void setTarget(LatLng target) {
        lastTarget = target;
        mapView.getController().setCenter(new GeoPoint(target.latitude, target.longitude));
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public boolean isLocating() {
        // A zero lastUpdate means no fix yet. For a fix at time t, the result is true up to t +
        // 9999 ms and false from t + 10000 ms.
        return lastUpdate != 0 && System.currentTimeMillis() - lastUpdate < 10000L;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // lastTarget is updated even without a bundle, so a map rebuilt later without saved state
        // still opens at this centre through the lastTarget branch of onCreate.
        lastTarget = getTarget();
        if (state == null) {
            return;
        }
        state.putDouble("osmLatitude", lastTarget.latitude);
        state.putDouble("osmLongitude", lastTarget.longitude);
        state.putDouble("osmZoom", mapView.getZoomLevelDouble());
    }

    @Override
    public void onResume() {
        // The compass sensor is listened to only while the screen is resumed.
        mapView.onResume();
        compassOverlay.enableCompass();
    }

    @Override
    public void onPause() {
        compassOverlay.disableCompass();
        // The stake-out tone is stopped on pause so it does not keep sounding in the background;
        // the player itself is released only in onDestroy.
        accuracyOverlay.toneBeeper.tone.stopTone();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        accuracyOverlay.toneBeeper.tone.release();
        mapView.onDetach();
    }

    @Override
    public void onLowMemory() {
        // Only cached tiles are dropped; visible tiles are fetched again as needed.
        mapView.getTileProvider().clearTileCache();
    }

    // osmdroid has no start, stop or restart step
    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onRestart() {}

    // The bubble of a tapped marker: its name and comment.
    static final class MarkerBubble extends InfoWindow {
        /**
         * Uses osmdroid's bonuspack bubble layout; tapping the bubble closes it.
         */
        MarkerBubble(MapView mapView) {
            super(org.osmdroid.library.R.layout.bonuspack_bubble, mapView);
            getView().setOnClickListener(view -> close());
        }

        @Override
        public void onOpen(Object item) {
            OverlayItem marker = (OverlayItem) item;
            ((TextView) getView().findViewById(org.osmdroid.library.R.id.bubble_title)).setText(marker.getTitle());
            ((TextView) getView().findViewById(org.osmdroid.library.R.id.bubble_description)).setText(marker.getSnippet());
            // The layout's third text row is hidden because a marker has only a title and a
            // snippet.
            getView().findViewById(org.osmdroid.library.R.id.bubble_subdescription).setVisibility(View.GONE);
        }

        @Override
        public void onClose() {}
    }
}
