package com.google.android.gms.maps.model;

/** Stand-in for Play services' marker image (see README, "Stand-ins"): the default marker's hue. */
public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
