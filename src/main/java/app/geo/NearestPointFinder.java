package app.geo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import app.audio.FileScanner;
import app.files.FileEntry;
import app.util.DistanceComparator;
import gpx.GpxWaypoint;
import gpx.WayPointList;

import java.util.ArrayList;
import java.util.Collections;

// 現在地から1m未満にある登録済みポイントを探すスレッド
public final class NearestPointFinder extends Thread {

  /**
   * Must be assigned before start(); run() reads it without a null check.
   */
  public WayPointDialog location;
  public boolean found;
  public String nearestName;
  public int nearestId;

  private String scanFiles() {
      int i;
      WayPointDialog location = this.location;

      // A position of exactly (0, 0) is treated as "no position yet", and nothing is searched.
      if (location.latitude == 0.0 && location.longitude == 0.0) {
         return "";
      }

      ArrayList<FileEntry> list = new ArrayList<>();
      WaypointFileFilter fileList = new WaypointFileFilter();
      FileScanner.scan(location.contentView.getContext(), list, fileList);
      Collections.sort(list,
              new DistanceComparator(5, this));

      ArrayList<FileEntry> nearFiles = list;
      // Only the first 10 files after sorting are opened.
      int count = Math.min(nearFiles.size(), 10);
      float[] fArr = new float[3];

      for (int i2 = 0; i2 < count; i2++) {
          WayPointList pointList = new WayPointList();
          try {
              pointList.load(nearFiles.get(i2).file.getAbsolutePath(), false);
              i = 0;
          } catch (Exception unused) {
              continue;
          }
          while (true) {
              try {
                  if (i >= pointList.size()) {
                      break;
                  }
                  GpxWaypoint drgpsPoint = (GpxWaypoint) pointList.get(i);
                  Location.distanceBetween(location.latitude, location.longitude, drgpsPoint.latitude, drgpsPoint.longitude, fArr);
                  // The first point within 1 m is returned, not necessarily the nearest one.
                  // results[0] is the distance in metres.
                  if (fArr[0] < 1.0) {
                      // nearestId is written only on a match; otherwise it keeps its previous
                      // value.
                      this.nearestId = drgpsPoint.pointNumber;
                      return drgpsPoint.name;
                  }
                  i++;
              } catch (Exception unused2) {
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
    this.found = !this.nearestName.equals("");
    // The result is handed to the main thread once name and found are set.
    new Handler(Looper.getMainLooper()).post(new androidx.activity.DeferredAction(28, this));
  }

}
