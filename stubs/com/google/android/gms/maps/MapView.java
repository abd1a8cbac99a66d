package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Play services map view (see README, "Stand-ins"): an empty frame that hands its
 * GoogleMap stand-in to the ready callback on the main looper once created, as the Play services
 * app does on a device, and forwards nothing else.
 */
public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle state) {
        map = new GoogleMap();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onSaveInstanceState(Bundle state) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onLowMemory() {}
}
