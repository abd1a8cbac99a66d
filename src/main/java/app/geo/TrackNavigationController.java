/*
 * Draws a Google map with a position marker, an accuracy circle, a trace line and a marker at the
 * spot the map was moved to. Every fix is added to tracePoints even before Play services deliver
 * the map. Nothing is drawn until onMapReady stores googleMap, and every drawing step checks that
 * field first. initialize must run before any fix or map callback, because both use tracePoints.
 * The lifecycle calls are passed straight on to mapView.
 */
package app.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import gpx.LayerSource;
import xmlbase.GpxElementBase;

/**
 * Map controller on Google Maps: the position marker with its accuracy circle, the trace polyline
 * and a marker at the position the map was moved to. The map type comes from the picked layer of
 * the Google layer list. Until Play services hand over the map, fixes are only kept.
 */
public final class TrackNavigationController extends BaseNavigationController implements OnMapReadyCallback {
    public Marker positionMarker;
    public Circle accuracyCircle;
    public Polyline tracePolyline;
    public Marker targetMarker;
    public MapView mapView;
    public GoogleMap googleMap;
    public ArrayList<LatLng> tracePoints;
    public LatLng position;
    public LatLng center;
    public float zoom;
    /**
     * reloadLayers sets this from the layer list; setSatelliteEnabled(false) goes back to it.
     */
    public int layerType = GoogleMap.MAP_TYPE_NORMAL;

    @Override
    public void initialize() {
        tracePoints = new ArrayList<>();
    }

    @Override
    public void onCreate(Context context, Bundle state) {
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A target saved by onSaveInstanceState or setTarget comes first; otherwise the last
        // stored coordinates are used, with defaults when none are stored.
        center = lastTarget != null ? lastTarget
                : new LatLng(prefs.getFloat("lastLati", 35.681236f), prefs.getFloat("lastLong", 139.767125f));
        zoom = prefs.getFloat("zoom", 16.0f);
        naviAutoZoom = prefs.getBoolean("naviAutoZoom", true);
        reloadLayers();
        // mapView must get onCreate before getMapAsync, or it has no map to hand over.
        mapView.onCreate(state);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // reloadLayers in onCreate ran before the map existed, so the layer flags are applied
        // again now.
        applyLayerFlags();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
        // The polyline is built from every fix kept so far, so points that came in before the map
        // was ready still appear.
        tracePolyline = map.addPolyline(new PolylineOptions().color(0xC0FF4000).addAll(tracePoints));
    }

    // The picked layer of the Google list names the map type (normal, satellite, terrain, hybrid).
    @Override
    public void reloadLayers() {
        loadLayerList(true);
        layerType = GoogleMap.MAP_TYPE_NORMAL;
        for (LayerSource layer : layers) {
            // The first layer with either flag set decides the type. A url other than the three
            // named ones, or no flagged layer at all, gives the normal map.
            if ((layer.flags & (GpxElementBase.FLAG_VISIBLE | GpxElementBase.FLAG_SELECTED)) != 0) {
                layerType = layer.url.equals("satellite") ? GoogleMap.MAP_TYPE_SATELLITE
                        : layer.url.equals("terrain") ? GoogleMap.MAP_TYPE_TERRAIN
                        : layer.url.equals("hybrid") ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
                break;
            }
        }
        applyLayerFlags();
    }

    @Override
    public void setSatelliteEnabled(boolean useSatellite) {
        if (googleMap != null) {
            googleMap.setMapType(useSatellite ? GoogleMap.MAP_TYPE_HYBRID : layerType);
        }
    }

    // A fix: position marker, accuracy circle and trace; the camera follows while tracking.
    @Override
    public void onLocationChanged(Location location, double antennaHeight, boolean active,
            boolean rotateMap, boolean tiltActive) {
        lastUpdate = System.currentTimeMillis();
        position = new LatLng(location.getLatitude(), location.getLongitude());
        // The point is stored before the map check, so the trace is complete once the map arrives.
        tracePoints.add(position);
        if (googleMap == null) {
            return;
        }
        // The marker and the circle are created together on the first fix after the map is ready,
        // so accuracyCircle is never null once positionMarker is set.
        if (positionMarker == null) {
            positionMarker = googleMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            accuracyCircle = googleMap.addCircle(new CircleOptions().center(position)
                    .radius(location.getAccuracy()).strokeColor(0x801E90FF).fillColor(0x301E90FF));
        } else {
            positionMarker.setPosition(position);
            accuracyCircle.setCenter(position);
            accuracyCircle.setRadius(location.getAccuracy());
        }
        // The whole point list is sent again on each fix.
        tracePolyline.setPoints(tracePoints);
        if (following) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    @Override
    public void onRefresh() {
        if (googleMap != null) {
            // tracePolyline is set in the same onMapReady call that sets googleMap, so it cannot
            // be null here.
            tracePolyline.setPoints(tracePoints);
        }
    }

    // clears the trace
    @Override
    public void reset() {
        tracePoints.clear();
        onRefresh();
    }

    @Override
    public LatLng getCurrentPosition() {
        // Before any fix this returns 0,0 rather than null.
        return position == null ? new LatLng(0.0, 0.0) : position;
    }

    @Override
    public float getZoom() {
        // Before the map is ready, the zoom and centre read in onCreate or set by setTarget are
        // returned.
        return googleMap == null ? zoom : googleMap.getCameraPosition().zoom;
    }

    @Override
    public LatLng getTarget() {
        return googleMap == null ? center : googleMap.getCameraPosition().target;
    }

    // moves the map to a position and marks it
    @Override
    public void setTarget(LatLng target) {
        // Keeping lastTarget lets the next onCreate open centred on this point.
        lastTarget = target;
        center = target;
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(target));
            if (targetMarker == null) {
                targetMarker = googleMap.addMarker(new MarkerOptions().position(target));
            } else {
                targetMarker.setPosition(target);
            }
        }
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public boolean isLocating() {
        // The controller counts as locating only within 10 seconds of the last fix. A fix 9,000 ms
        // old gives true, one 10,000 ms old gives false, and with no fix yet lastUpdate is 0 and
        // the result is false.
        return lastUpdate != 0 && System.currentTimeMillis() - lastUpdate < 10000L;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The current camera target is saved so a recreated screen opens where the map was.
        lastTarget = getTarget();
        // the activity hands the map's own bundle ("MapViewBundleKey"), or none before its first save
        if (state != null) {
            mapView.onSaveInstanceState(state);
        }
    }

    @Override
    public void onStart() {
        mapView.onStart();
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    // the Google map view has no restart step
    @Override
    public void onRestart() {}
}
