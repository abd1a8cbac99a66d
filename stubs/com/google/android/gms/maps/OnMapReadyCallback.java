package com.google.android.gms.maps;

/** Stand-in for Play services' map-ready callback (see README, "Stand-ins"). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
