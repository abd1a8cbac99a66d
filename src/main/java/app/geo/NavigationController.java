/*
 * Declares the contract for a map controller: lifecycle callbacks named after those of an Android
 * activity, location updates with antenna height and map rotation and tilt flags, and setters for
 * the target, its name, following, satellite imagery and navigation auto-zoom.
 */
package app.geo;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public interface NavigationController {

  LatLng getTarget();

  View getMapView();

  void onDestroy();

  boolean isLocating();

  void onPause();

  void onLowMemory();

  void onRestart();

  void onLocationChanged(Location location, double antennaHeight, boolean active, boolean rotateMap,
      boolean tiltActive);

  void onSaveInstanceState(Bundle state);

  void onStart();

  void setFollowEnabled(boolean followMyPosition);

  void reset();

  void onStop();

  void onCreate(Context context, Bundle state);

  void onResume();

  void setSatelliteEnabled(boolean useSatellite);

  void setTarget(LatLng target);

  void setTargetName(String name);

  boolean isNavigating();

  void setNaviAutoZoom(boolean autoZoom);
}
