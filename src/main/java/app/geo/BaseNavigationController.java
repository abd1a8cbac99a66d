/*
 * Holds the map and navigation state shared by concrete map controllers and implements the parts
 * of NavigationController that need no map view. Target files go into targetList through
 * addTarget, which records their names in targetFilenames, while a single marker target goes into
 * navList through setMarkerTarget; each change calls an overridable hook so subclasses can redraw
 * and zoom. savePreferences and loadPreferences use the default shared preferences and need
 * context set first.
 */
package app.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import gpx.WayPointList;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.overlay.TilesOverlay;
import app.survey.LayerList;
import app.maps.MapClickListener;
import app.ui2.LayerListAdapter;

public abstract class BaseNavigationController implements NavigationController {
  public byte mapMode = 1;
  public byte markerMode = 0;
  public boolean showState = false;
  public int zoomLevel = 0;
  public long lastUpdate = 0;
  public boolean following = true;
  public MapHost host = null;
  public final LayerList layers = new LayerList(1);
  public final WayPointList targetList = new WayPointList();
  public final WayPointList navList = new WayPointList();
  /**
   * Static, so the value is shared by every controller instance rather than kept per map.
   */
  public static LatLng lastTarget;
  public boolean showCurMarker = false;
  public String targetName = "";
  /**
   * File names already loaded into targetList, in load order; addTarget uses it to skip duplicates
   * and savePreferences joins it into one preference string.
   */
  public final ArrayList targetFilenames = new ArrayList();
  public boolean naviAutoZoom = true;
  public Context context;
  public TilesOverlay mapOverlay;
  public MapTileProviderBasic mapLayer;

  public abstract LatLng getCurrentPosition();


  public abstract float getZoom();

  public abstract void onRefresh();

  /**
   * An empty filename clears the targets: the list is loaded with an empty name, the hook runs
   * without zooming and the remembered names are dropped. A non-empty name is loaded only once,
   * and a name already in targetFilenames is ignored, but the host's find-marker button is
   * refreshed in every case.
   */
  public final void addTarget(String filename, boolean zoomToExtent) {
    if (filename.equals("")) {
      targetList.load(filename, false);
      onTargetListChanged(false);
      targetFilenames.clear();
    } else if (targetFilenames.indexOf(filename) == -1) {
      targetList.load(filename, true);
      onTargetListChanged(zoomToExtent);
      targetFilenames.add(filename);
    }
    if (host != null) {
      host.updateFindMarkerButton();
    }
  }


  /**
   * Unlike addTarget, only one marker target is kept, and navList is reloaded from the given file
   * each time. An empty name hides the marker and clears navList, and it never zooms, whatever
   * zoomToExtent says.
   */
  public final void setMarkerTarget(String filename, boolean zoomToExtent) {
    if (!filename.equals("")) {
      showCurMarker = true;
      targetName = filename;
      navList.load(filename, false);
      onTargetChanged(zoomToExtent);
    } else {
      showCurMarker = false;
      targetName = "";
      navList.load("", false);
      onTargetChanged(false);
    }
  }


  @Override
  public void setFollowEnabled(boolean followMyPosition) {
    following = followMyPosition;
  }

  @Override
  public void setTargetName(String name) {}

  @Override
  public boolean isNavigating() {
    return false;
  }

  @Override
  public void setNaviAutoZoom(boolean naviAutoZoom) {
    this.naviAutoZoom = naviAutoZoom;
  }

  public void onTargetChanged(boolean changeZoom) {}

  public void onTargetListChanged(boolean changeZoom) {}

  public void onUpdate() {}

  public final void savePreferences() {
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(context).edit();
    LatLng currentLatLng = getCurrentPosition();
    // the map position is stored only when it is known
    if (mapMode != 0
        && currentLatLng.latitude != 0.0
        && currentLatLng.longitude != 0.0) {
      editor.putFloat("lastLati", (float) currentLatLng.latitude);
      editor.putFloat("lastLong", (float) currentLatLng.longitude);
      editor.putFloat("zoom", getZoom());
    }
    editor.putBoolean("isShowCurMarker", showCurMarker);
    // Example: names a.gpx and b.gpx build "a.gpx,b.gpx," and the trailing comma is cut to give
    // "a.gpx,b.gpx", the form loadPreferences splits; an empty list stores an empty string.
    String filenames = "";
    for (int i = 0; i < targetFilenames.size(); i++) {
      filenames = filenames + ((String) targetFilenames.get(i)) + ",";
    }
    if (filenames.length() > 0) {
      filenames = filenames.substring(0, filenames.length() - 1);
    }
    editor.putString("targetMakerFilenames", filenames);
    editor.putBoolean("naviAutoZoom", naviAutoZoom);
    editor.commit();
  }

  public boolean receiverMode = false;
  public byte layerFlags = 0;
  public MapClickListener mapListener;
  public DownloadCallback downloadCallback;
  // attribution page of the shown base layer (the credit link)
  public String copyrightUrl = "";

  // Builds the map's own overlays before onCreate hands the context.
  public abstract void initialize();

  // Loads the layer list from its file (or the bundled list) and shows its layers.
  public abstract void reloadLayers();

  // Layer bit 1 is the picture (satellite or photo) layer.
  public final void applyLayerFlags() {
    setSatelliteEnabled((layerFlags & 1) != 0);
  }

  // In receiver mode the map shows the receiver's fixes; the phone's trace is dropped.
  public void setReceiverMode(boolean enabled) {
    // The trace is reset only on a real switch, so setting the same mode again keeps it.
    if (receiverMode != enabled) {
      reset();
    }
    receiverMode = enabled;
  }

  public boolean isEditing() {
    return false;
  }

  /**
   * Hands loading to a new adapter that gets this controller's context and its layers list; google
   * is passed through as the adapter's useGoogle flag.
   */
  protected final void loadLayerList(boolean google) {
    LayerListAdapter adapter = new LayerListAdapter();
    adapter.context = context;
    adapter.layers = layers;
    adapter.useGoogle = google;
    adapter.reloadLayers();
  }

  // Counterpart of savePreferences: auto-zoom and the target files come back; the camera is
  // restored by the subclass from lastLati/lastLong/zoom.
  protected final void loadPreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    naviAutoZoom = prefs.getBoolean("naviAutoZoom", true);
    String filenames = prefs.getString("targetMakerFilenames", "");
    if (!filenames.equals("")) {
      // Each stored name goes through addTarget without zooming, so targetFilenames is rebuilt as
      // the files load.
      for (String name : filenames.split(",")) {
        addTarget(name, false);
      }
    }
  }
}
