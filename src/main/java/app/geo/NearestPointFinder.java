/*
 * Searches, on its own thread, for a stored waypoint less than 1 m from the position held in
 * dialog. scanFiles gathers files through FileScanner with a WaypointFileFilter, sorts them, loads
 * at most the first ten, and measures each point with Location.distanceBetween. run stores the
 * first match's name and number in the public fields, then posts DeferredAction(28, this) to a
 * Handler on the main looper.
 */
package app.geo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import app.audio.FileScanner;
import app.files.FileEntry;
import app.util.FileEntryComparator;
import gpx.GpxWaypoint;
import gpx.WayPointList;

import java.util.ArrayList;
import java.util.Collections;

// 現在地から1m未満にある登録済みポイントを探すスレッド
public final class NearestPointFinder extends Thread {

  public WayPointDialog dialog;
  public boolean found;
  public String nearestName;
  public int nearestId;

  private String scanFiles() {
      int i;
      WayPointDialog dialog = this.dialog;

      // When both coordinates are exactly 0.0, no scan is done and the result is "".
      if (dialog.latitude == 0.0 && dialog.longitude == 0.0) {
         return "";
      }

      ArrayList<FileEntry> list = new ArrayList<>();
      WaypointFileFilter filter = new WaypointFileFilter();
      FileScanner.scan(dialog.contentView.getContext(), list, filter);
      Collections.sort(list,
              new FileEntryComparator(5, this));

      ArrayList<FileEntry> nearFiles = list;
      // For example, 25 files give count 10 and 3 files give 3.
      int count = Math.min(nearFiles.size(), 10);
      float[] results = new float[3];

      for (int fileIndex = 0; fileIndex < count; fileIndex++) {
          WayPointList pointList = new WayPointList();
          try {
              pointList.load(nearFiles.get(fileIndex).file.getAbsolutePath(), false);
              i = 0;
          } catch (Exception e) {
              // A file that fails to load is skipped.
              continue;
          }
          while (true) {
              try {
                  if (i >= pointList.size()) {
                      break;
                  }
                  GpxWaypoint point = pointList.get(i);
                  Location.distanceBetween(dialog.latitude, dialog.longitude, point.latitude, point.longitude, results);
                  // The first point under 1.0 m ends the whole search, even if a later point is
                  // closer.
                  if (results[0] < 1.0) {
                      this.nearestId = point.pointNumber;
                      return point.name;
                  }
                  i++;
              } catch (Exception e) {
                  // An exception while reading points ends this file only.
                  break;
              }
          }
      }
      return "";
  }

  @Override
  public void run() {
    super.run();
    this.nearestName = scanFiles();
    // found is also false for a matching point whose name is empty.
    this.found = !this.nearestName.equals("");
    new Handler(Looper.getMainLooper()).post(new androidx.activity.DeferredAction(28, this));
  }

}
