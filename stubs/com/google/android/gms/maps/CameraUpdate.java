package com.google.android.gms.maps;

/** Stand-in for a Play services camera move (see README, "Stand-ins"): a new centre, and a zoom or NaN to keep it. */
public final class CameraUpdate {
    final com.google.android.gms.maps.model.LatLng target;
    final float zoom;

    CameraUpdate(com.google.android.gms.maps.model.LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
