package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' polyline options (see README, "Stand-ins"). */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Polyline here drops it, unlike the real one.
     */
    int color = 0xFF000000;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }
}
