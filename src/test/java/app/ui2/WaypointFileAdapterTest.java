/*
 * Writes a two-point GPX file and an unrelated text file into the data directory, then scans it
 * with WaypointFileFilter. Only the GPX file may be listed, and a rescan must hand back the same
 * FileEntry object with its loaded points. WaypointFileAdapter must then show the file name, the
 * point count and the last point. Both files are deleted at the end.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.audio.FileScanner;
import app.files.FileEntry;
import app.geo.WaypointFileFilter;
import app.util.Converter;
import gpx.GpxWaypoint;
import gpx.WayPointList;
import jp.garmerix.drgps.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaypointFileAdapterTest {
    @Test
    public void scannedWaypointFileShowsItsPoints() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WayPointList points = new WayPointList();
        for (String name : new String[] {"P1", "P2"}) {
            GpxWaypoint wp = new GpxWaypoint();
            wp.name = name;
            wp.latitude = 35.5;
            wp.longitude = 139.5;
            points.add(wp);
        }
        String dir = FileScanner.getDataDirectory(context);
        // The GPX text comes from toXml of the list just built.
        Converter.writeFile(dir + "45A_2026_wpt.gpx", points.toXml(context));
        // A file the filter must leave out.
        Converter.writeFile(dir + "notes.txt", "x");

        ArrayList<FileEntry> list = new ArrayList<>();
        FileScanner.scan(context, list, new WaypointFileFilter());
        assertEquals(1, list.size());
        FileEntry entry = list.get(0);
        // The scan only lists the file; its points are loaded separately here.
        entry.points = new WayPointList();
        entry.points.load(entry.file.getPath(), false);

        // a second scan keeps the entry of the unchanged file, with its loaded points
        ArrayList<FileEntry> again = new ArrayList<>();
        FileScanner.scan(context, again, new WaypointFileFilter());
        // The same object, not an equal copy, so the loaded points survive a rescan.
        assertSame(entry, again.get(0));
        // FileScanner keeps the entries in its static list, which the rescan reused.
        assertSame(entry, FileScanner.entries.get(0));

        WaypointFileAdapter adapter = new WaypointFileAdapter(context, again);
        // Turns on the point-count and last-point lines.
        adapter.showPoints = true;
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("45A_2026_wpt.gpx", ((TextView) row.findViewById(R.id.txtFilename)).getText().toString());
        assertEquals("2pos", ((TextView) row.findViewById(R.id.txtPointNum)).getText().toString());
        String last = ((TextView) row.findViewById(R.id.txtLastPoint)).getText().toString();
        // The last line shows "... " followed by the summary of the final point.
        assertEquals("... " + entry.points.get(1).toSummaryString(), last);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtLastPoint).getVisibility());
        new File(dir + "45A_2026_wpt.gpx").delete();
        new File(dir + "notes.txt").delete();
    }
}
