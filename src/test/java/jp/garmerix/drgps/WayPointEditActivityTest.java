package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.audio.FileScanner;
import data.FileUtil;
import gpx.GpxWaypoint;
import gpx.WayPointList;

@RunWith(RobolectricTestRunner.class)
public class WayPointEditActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String writeFile(String name, String... points) throws Exception {
        WayPointList list = new WayPointList();
        for (String p : points) {
            GpxWaypoint wp = new GpxWaypoint();
            wp.name = p;
            wp.latitude = 35.0;
            wp.longitude = 139.0;
            list.add(wp);
        }
        String path = FileScanner.getDataPath(context) + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(list.toXml(context).getBytes(StandardCharsets.UTF_8));
        }
        return path;
    }

    // D2: the file's points are listed under its name; a removed point is written back on pause
    @Test
    public void opensFileAndSavesChanges() throws Exception {
        String path = writeFile("s1_2026_wpt.gpx", "P1", "P2");
        Intent intent = new Intent(context, WayPointEditActivity.class).putExtra("filename", path);
        WayPointEditActivity activity = Robolectric.buildActivity(WayPointEditActivity.class, intent).setup().get();
        assertEquals(2, activity.waypoints.size());
        assertEquals("s1_2026_wpt.gpx", activity.getSupportActionBar().getTitle().toString());
        activity.waypoints.remove(0);
        activity.modified = true;
        activity.saveFile();
        WayPointList back = new WayPointList();
        back.load(path, false);
        assertEquals(1, back.size());
        assertEquals("P2", back.get(0).name);
    }

    // P4: data screen (1003) -> editor (1003) -> a tapped point comes back to the caller as GPX text
    @Test
    public void basePointIsHandedBack() throws Exception {
        String path = writeFile("base_wpt.gpx", "B1");
        Intent intent = new Intent(context, WayPointEditActivity.class).putExtra("filename", path).putExtra("mode", 1003);
        WayPointEditActivity editor = Robolectric.buildActivity(WayPointEditActivity.class, intent).setup().get();
        editor.onItemClick(editor.listView, null, editor.headerCount, 0);
        Intent result = Shadows.shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        assertTrue(result.getStringExtra("Waypoint").contains("B1"));

        DataActivity data = Robolectric.buildActivity(DataActivity.class,
                new Intent(context, DataActivity.class).putExtra("mode", 1003)).setup().get();
        assertTrue(FileUtil.selectBasePoint);
        FileUtil tab = (FileUtil) data.getSupportFragmentManager().getFragments().get(0);
        tab.onActivityResult(1003, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(data).getResultCode());
        assertTrue(data.isFinishing());
    }
}
