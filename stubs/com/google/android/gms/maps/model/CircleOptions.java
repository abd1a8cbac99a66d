package com.google.android.gms.maps.model;

/** Stand-in for Play services' circle options (see README, "Stand-ins"). */
public final class CircleOptions {
    LatLng center;
    double radius;
    /**
     * Circle here drops both colours, unlike the real Circle.
     */
    int strokeColor = 0xFF000000;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
