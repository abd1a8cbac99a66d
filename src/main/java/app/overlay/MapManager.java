package app.overlay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import app.geo.AccuracyOverlay;
import app.geo.MarkerIconDrawable;
import app.geo.NavigationController;
import gpx.GpxWaypoint;

/**
 * Overlay manager of the OpenStreetMap controller: puts the waypoints of the loaded GPX files on
 * the map as marker items, finds a marker by name, and keeps the stake-out line's screen points in
 * step when the user scrolls or zooms the map.
 */
public final class MapManager implements MapListener {
    public NavigationController controller;

    // Replaces the overlay's items: the target files' points with a cross (mode 0), then the
    // session file's points as plain circles (mode 1)
    public static void showMarkers(Context context, ItemizedIconOverlay<OverlayItem> overlay,
            List<GpxWaypoint> targets, List<GpxWaypoint> session) {
        ArrayList<OverlayItem> items = new ArrayList<>();
        addItems(context, items, targets, 0);
        addItems(context, items, session, 1);
        overlay.removeAllItems(false);
        overlay.addItems(items);
    }

    private static void addItems(Context context, List<OverlayItem> items, List<GpxWaypoint> points,
            int mode) {
        for (GpxWaypoint point : points) {
            OverlayItem item = new OverlayItem(point.name, point.comment,
                    new GeoPoint(point.latitude, point.longitude, point.elevation));
            MarkerIconDrawable icon = new MarkerIconDrawable(context, mode);
            icon.label = point.name == null ? "" : point.name;
            item.setMarker(icon);
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            items.add(item);
        }
    }

    // First marker whose name contains the text, ignoring case; null when none does
    public static OverlayItem findMarker(List<OverlayItem> markers, String text) {
        String query = text.toLowerCase();
        for (OverlayItem item : markers) {
            String title = item.getTitle();
            if (title != null && title.toLowerCase().contains(query)) {
                return item;
            }
        }
        return null;
    }

    // Shows every marker; a single one is centred instead
    public static void zoomToMarkers(MapView mapView, List<OverlayItem> markers) {
        if (markers.size() == 1) {
            mapView.getController().setCenter(new GeoPoint(markers.get(0).getPoint()));
        } else if (markers.size() > 1) {
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (OverlayItem item : markers) {
                points.add(new GeoPoint(item.getPoint().getLatitude(), item.getPoint().getLongitude()));
            }
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
        }
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        reproject(event.getSource());
        return false;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        reproject(event.getSource());
        return false;
    }

    // The stake-out overlay computes its screen points on each fix; a moved map needs them again
    private static void reproject(MapView mapView) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof AccuracyOverlay) {
                AccuracyOverlay stakeOut = (AccuracyOverlay) overlay;
                if (stakeOut.targetScreen != null && stakeOut.target != null) {
                    mapView.getProjection().toPixels(stakeOut.target, stakeOut.targetScreen);
                    mapView.getProjection().toPixels(stakeOut.currentPos, stakeOut.currentScreen);
                }
            }
        }
    }
}
