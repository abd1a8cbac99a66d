package com.google.android.gms.maps.model;

/** Stand-in for Play services' camera position (see README, "Stand-ins"): the map centre and zoom. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
