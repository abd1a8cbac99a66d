package com.google.android.gms.maps.model;

/** Stand-in for a Play services map marker (see README, "Stand-ins"): keeps its position and image. */
public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
