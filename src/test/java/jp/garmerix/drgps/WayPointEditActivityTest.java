/*
 * Robolectric tests that drive the waypoint editor and the screens it hands points to, each
 * starting from a GPX file on the data path and checking what comes back. The helper writeFile
 * serialises named points into that file and returns its path, and each test passes that path to
 * WayPointEditActivity as the "filename" extra. The tests then act on the activity's fields and
 * callbacks directly, and check the result by reloading the file, reading toasts or result
 * intents, or reading the default shared preferences. FileListFragment.selectBasePoint is a static
 * flag, so its value carries over between activities and tests.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.audio.FileScanner;
import data.FileListFragment;
import gpx.GpxWaypoint;
import gpx.WayPointList;

@RunWith(RobolectricTestRunner.class)
public class WayPointEditActivityTest {
    /**
     * Robolectric's application context, used both for the data path and for building every
     * Intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one waypoint per given name, all at latitude 35.0 and longitude 139.0, and writes the
     * list's XML as UTF-8. With no names, as in the typed-points test, the file holds an empty
     * list.
     */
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

    // The file's points are listed under its name; a removed point is written back on pause
    @Test
    public void opensFileAndSavesChanges() throws Exception {
        // Two points, so the editor should open with two entries and with the bare file name as
        // its title.
        String path = writeFile("s1_2026_wpt.gpx", "P1", "P2");
        Intent intent = new Intent(context, WayPointEditActivity.class).putExtra("filename", path);
        WayPointEditActivity activity = Robolectric.buildActivity(WayPointEditActivity.class, intent).setup().get();
        assertEquals(2, activity.waypoints.size());
        assertEquals("s1_2026_wpt.gpx", activity.getSupportActionBar().getTitle().toString());
        // The point is removed from the list directly, not through the screen, so the modified
        // flag is set by hand before saving.
        activity.waypoints.remove(0);
        activity.modified = true;
        activity.saveFile();
        WayPointList back = new WayPointList();
        // The file is reloaded through a fresh WayPointList, so the check reads what is on disk
        // and not the activity's copy.
        back.load(path, false);
        assertEquals(1, back.size());
        assertEquals("P2", back.get(0).name);
    }

    // A file that cannot be read is reported and the screen closed, so its points are not
    // overwritten by an empty list
    @Test
    public void unreadableFileIsNotOverwritten() throws Exception {
        String path = FileScanner.getDataPath(context) + "bad_wpt.gpx";
        // Written through Converter rather than writeFile, because writeFile always produces
        // complete XML, and this text stops inside an element.
        app.util.Converter.writeFile(path, "<gpx><wpt lat=\"35.0\"");
        ActivityController<WayPointEditActivity> controller = Robolectric.buildActivity(WayPointEditActivity.class,
                new Intent(context, WayPointEditActivity.class).putExtra("filename", path)).setup();
        // setup() runs the whole create, start and resume sequence, so the activity is already
        // finishing when this is checked.
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bad_wpt.gpx"));
        // Pausing is the step that writes the list back, so the bytes are compared only after it
        // has run.
        controller.pause();
        assertEquals("<gpx><wpt lat=\"35.0\"", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    // Data screen (1003) -> editor (1003) -> a tapped point comes back to the caller as GPX text
    @Test
    public void basePointIsHandedBack() throws Exception {
        String path = writeFile("base_wpt.gpx", "B1");
        Intent intent = new Intent(context, WayPointEditActivity.class).putExtra("filename", path).putExtra("mode", 1003);
        WayPointEditActivity editor = Robolectric.buildActivity(WayPointEditActivity.class, intent).setup().get();
        // Position headerCount is the first row after the header rows, which here is B1, the only
        // point.
        editor.onItemClick(editor.listView, null, editor.headerCount, 0);
        Intent result = Shadows.shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        assertTrue(result.getStringExtra("Waypoint").contains("B1"));

        // Opening the data screen with the same mode is what sets the static base-point flag
        // checked next.
        DataActivity data = Robolectric.buildActivity(DataActivity.class,
                new Intent(context, DataActivity.class).putExtra("mode", 1003)).setup().get();
        assertTrue(FileListFragment.selectBasePoint);
        FileListFragment tab = (FileListFragment) data.getSupportFragmentManager().getFragments().get(0);
        // The editor's result is handed to the first tab with request code 1003, as if the editor
        // had returned to it.
        tab.onActivityResult(1003, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(data).getResultCode());
        assertTrue(data.isFinishing());

        // the base position page that opened the data screen takes the point's position
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The settings root page; the loop below opens PREF_NTRIP and then PREF_RTKBASE_POS from
        // it.
        Fragment page = PrefActivity.settingsFragment;
        for (String key : new String[] {"PREF_NTRIP", "PREF_RTKBASE_POS"}) {
            settings.onPreferenceStartFragment((PreferenceFragmentCompat) page, ((PreferenceFragmentCompat) page).findPreference(key));
            // Runs the pending transaction at once, so the new page is the fragment found in
            // R.id.settings.
            settings.getSupportFragmentManager().executePendingTransactions();
            page = settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        }
        // Feeds the data screen's result to the base position page. From writeFile's 35.0 and
        // 139.0 this should give latitude 35.0000000000 and longitude 139.0000000000, each with
        // ten decimals. writeFile sets no height, and the expected height is 0.0000.
        page.onActivityResult(0, Activity.RESULT_OK, Shadows.shadowOf(data).getResultIntent());
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("35.0000000000", sp.getString("PREF_TMODE_LAT", ""));
        assertEquals("139.0000000000", sp.getString("PREF_TMODE_LON", ""));
        assertEquals("0.0000", sp.getString("PREF_TMODE_HEIGHT", ""));
    }

    // The data screen's waypoint tab lists a written file with its point count; a plain
    // opening is no base-point pick
    @Test
    public void dataScreenListsWaypointFile() throws Exception {
        writeFile("2026-12-16_wpt.gpx", "A1", "A2");
        // Set to true first, so the check after opening proves that a plain opening clears it.
        FileListFragment.selectBasePoint = true; // left by an earlier base-point pick
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        assertFalse(FileListFragment.selectBasePoint);
        FileListFragment tab = (FileListFragment) data.getSupportFragmentManager().getFragments().get(0);
        // The tab fills its entries off the main thread, so this polls up to 100 times, 20 ms
        // apart, idling the main looper each round until a row appears.
        for (int i = 0; i < 100 && tab.entries.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        View row = tab.adapter.getView(0, null, tab.listView);
        assertEquals("2026-12-16_wpt.gpx", ((TextView) row.findViewById(R.id.txtFilename)).getText().toString());
        // Two points written, so the count column reads "2pos".
        assertEquals("2pos", ((TextView) row.findViewById(R.id.txtPointNum)).getText().toString());
    }

    // Points typed as UTM ("54S" or "54 S" E N) and as plane zone 9 are saved with their positions; a
    // coordinate change without a parameter file says so
    @Test
    public void addsTypedPointsAndSaysWhenNoParameters() throws Exception {
        // An empty file, so the saved points are exactly the three typed below, in order.
        String path = writeFile("t_wpt.gpx");
        ActivityController<WayPointEditActivity> controller = Robolectric.buildActivity(WayPointEditActivity.class,
                new Intent(context, WayPointEditActivity.class).putExtra("filename", path)).setup();
        WayPointEditActivity editor = controller.get();
        // Each row gives the coordinate type spinner index, the zone text and the two values typed
        // into the latitude and longitude fields. The second row uses index 11 with an empty zone
        // field and is expected back with zone 9.
        String[][] typed = {{"2", "54S", "386000", "3950000"}, {"11", "", "-35000", "-20000"},
                {"2", "54 S", "386000", "3950000"}};
        for (String[] t : typed) {
            // Each point opens a fresh add dialog, which getLatestAlertDialog then picks up.
            editor.onClick(editor.addButton);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((Spinner) dialog.findViewById(R.id.spnWpCoordType)).setSelection(Integer.parseInt(t[0]));
            ((EditText) dialog.findViewById(R.id.edtWpZone)).setText(t[1]);
            ((EditText) dialog.findViewById(R.id.edtWpLatitude)).setText(t[2]);
            ((EditText) dialog.findViewById(R.id.edtWpLongitude)).setText(t[3]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the OK click's work finish before the next dialog is opened.
            ShadowLooper.idleMainLooper();
        }
        controller.pause();
        WayPointList back = new WayPointList();
        back.load(path, false);
        // The first row, zone "54S" with 386000 and 3950000, should come back near 35.69 and
        // 139.74.
        assertEquals(35.69, back.get(0).latitude, 0.01);
        assertEquals(139.74, back.get(0).longitude, 0.01);
        assertEquals(35.684, back.get(1).latitude, 0.001);
        assertEquals(9, back.get(1).zone);
        // a UTM zone typed with a space before its band ("54 S") is read as "54S"
        assertEquals(35.69, back.get(2).latitude, 0.01);
        assertEquals(139.74, back.get(2).longitude, 0.01);

        // The editor acts as the action mode callback. Position 1 is checked, and then menu item 3
        // is chosen on the action mode.
        android.view.ActionMode mode = editor.listView.startActionMode(editor);
        editor.onItemCheckedStateChanged(mode, 1, 0, true);
        editor.onActionItemClicked(mode, new RoboMenuItem(3));
        // The file has no parameter file for the change, so the toast must be the
        // wp_error_semidayna string.
        assertEquals(context.getString(R.string.wp_error_semidayna), ShadowToast.getTextOfLatestToast());
    }

    // The header's antenna height field checks the value its edit gives, wherever the cursor is
    @Test
    public void antennaHeightFieldChecksTheEditedValue() throws Exception {
        String path = writeFile("h_wpt.gpx", "H1");
        WayPointEditActivity editor = Robolectric.buildActivity(WayPointEditActivity.class,
                new Intent(context, WayPointEditActivity.class).putExtra("filename", path)).setup().get();
        // Position headerCount - 1 is the last header row, and tapping it opens the dialog that
        // holds the antennaBottom field.
        editor.onItemClick(editor.listView, null, editor.headerCount - 1, 0);
        EditText bottom = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.antennaBottom);
        bottom.setText("5.5");
        // Inserting "1" before "5.5" would give "15.5", but the field keeps "5.5", so that edit is
        // refused.
        bottom.getText().insert(0, "1");
        assertEquals("5.5", bottom.getText().toString());
        bottom.setText("10");
        // Replacing all of "10" with "2" gives "2", which the field keeps.
        bottom.getText().replace(0, 2, "2");
        assertEquals("2", bottom.getText().toString());
    }

    // The 手簿 report lists every point and is opened through the FileProvider
    @Test
    public void syuboReportHoldsEachPoint() throws Exception {
        // The points are built by hand rather than with writeFile, so that each one also carries
        // transform type 3, zone 9 and the coordinate generation and geoid names.
        WayPointList list = new WayPointList();
        for (String p : new String[] {"K1", "K2"}) {
            GpxWaypoint wp = new GpxWaypoint();
            wp.name = p;
            wp.latitude = 35.68;
            wp.longitude = 139.76;
            wp.coordTransformType = 3;
            wp.zone = 9;
            wp.coordGeneration = "JGD2011_R";
            wp.geoidSystem = "GSIGEO2011";
            list.add(wp);
        }
        String path = FileScanner.getDataPath(context) + "k_wpt.gpx";
        app.util.Converter.writeFile(path, list.toXml(context));
        WayPointEditActivity editor = Robolectric.buildActivity(WayPointEditActivity.class,
                new Intent(context, WayPointEditActivity.class).putExtra("filename", path)).setup().get();
        // Menu item 9 writes the report and starts a VIEW intent for it.
        editor.onOptionsItemSelected(new RoboMenuItem(9));
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(editor).getNextStartedActivity().getAction());
        // The report sits beside the GPX file with ".gpx" replaced by "_s.html", so k_wpt.gpx
        // gives k_wpt_s.html.
        String html = new String(Files.readAllBytes(Paths.get(path.replace(".gpx", "_s.html"))), StandardCharsets.UTF_8);
        assertTrue(html.contains("<td>K1</td>") && html.contains("<td>K2</td>"));
    }
}
