/*
 * Tests two downloads from a local DownloadServer. The first is the geoid model, fetched when the
 * settings screen returns: a truncated file is rejected, and the full one sets the height shown
 * for a fix. The second is a semi-dynamic parameter file picked from its list screen, which then
 * shifts a waypoint converted in the waypoint editor. One server serves FOLDER for the whole
 * class, and each test writes the files it needs into that folder before asking for them.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.audio.FileScanner;
import app.gnss.DisplayState;
import app.survey.GeoidModel;
import downloads.DownloadServer;
import downloads.GeoData;
import gpx.GpxWaypoint;
import gpx.WayPointList;
import start.ServiceHost;

// The geoid model download and the semi-dynamic parameter files from the download stand-in.
// The JDK's own TLS serves the stand-in's HTTPS (Conscrypt's provider fails on its curve list).
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeoDataDownloadTest {
    /**
     * A path relative to the working directory, shared by both tests and the server.
     */
    private static final File FOLDER = new File("target/geo-downloads");
    private static DownloadServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, so both tests use the same server URL.
        server = new DownloadServer(FOLDER);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Waits up to 600 × 50 ms, about 30 s, idling the main looper on each pass so that callbacks
     * posted by download threads run. It never fails on its own: a timeout just returns, and the
     * caller's assertions report it. The last idle runs anything posted after the condition became
     * true.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Settings closed: the main screen downloads the missing model with a progress dialog
    private AlertDialog returnFromSettings(MainActivity main) throws Exception {
        // Request code 10 with RESULT_OK is the result the main screen takes as its settings
        // screen closing.
        main.onActivityResult(10, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is taken right after the call that shows it, then watched until the download
        // closes it.
        waitFor(() -> !dialog.isShowing());
        return dialog;
    }

    @Test
    public void geoidModelIsDownloadedCheckedBySizeAndGivesTheSeaLevelHeight() throws Exception {
        // Permissions are granted before setup so the main screen does not stop to ask for them.
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        ServiceHost.bindable(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("GEOID_URL", server.url()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File model = new File(GeoidModel.getFilePath(main));

        // the 2024 model: 2101 x 1601 nodes from 15N 120E; first a file cut short
        GeoData.geoid(FOLDER, GeoidModel.getFileName(), 2101, 1601, 1000);
        // With the file cut short, the main screen must neither keep a file nor load a model.
        returnFromSettings(main);
        assertFalse(model.exists());
        assertNull(main.statusViews.coordinateConverter.geoidModel);

        GeoData.geoid(FOLDER, GeoidModel.getFileName(), 2101, 1601, Long.MAX_VALUE);
        AlertDialog dialog = returnFromSettings(main);
        ProgressBar bar = dialog.findViewById(R.id.progressBar2);
        // 13454804 is 2101 × 1601 × 4, four bytes for each node; the bar counts in thousands, so
        // its max is 13454804 / 1000 = 13454 by integer division.
        assertEquals(13454804 / 1000, bar.getMax());
        assertEquals(13454804L, model.length());

        // node (1230, 780) is 35.5N 139.5E
        DisplayState fix = new DisplayState();
        fix.statusBits = 0x300;
        fix.latitude = 35.5;
        fix.longitude = 139.5;
        fix.ellipsoidHeight = 80.0;
        main.statusViews.gpsStatusObserver.onChanged(fix);
        // The shown altitude is the ellipsoid height minus the geoid height at that node, in three
        // decimals: 80.0 − GeoData.height(1230, 780).
        assertEquals(String.format("%.3f", 80.0 - GeoData.height(1230, 780)),
                main.statusViews.altitudeValueView.getText().toString());
    }

    @Test
    public void listedParameterFileShiftsAWaypoint() throws Exception {
        // The year comes from the list screen itself, so the file named in the list is the one
        // written here.
        int year = SemiDynaParaListActivity.currentYear();
        double lat = 36.05;
        double lon = 140.1;
        // Each row gives one corner of the cell. In the interpolation below, rows 0 to 3 get the
        // weights (1−fy)(1−fx), (1−fy)fx, fy(1−fx) and fy·fx.
        GeoData.semiDyna(FOLDER, year, lat, lon,
                new double[][] {{0.1, 0.2, 0.01}, {0.3, 0.4, 0.03}, {0.5, 0.6, 0.05}, {0.7, 0.8, 0.07}});
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SEMIDYNA_URL", server.url()).commit();

        SemiDynaParaListActivity list = Robolectric.buildActivity(SemiDynaParaListActivity.class).setup().get();
        // Until the file is downloaded, its row shows "-" in place of a size.
        assertEquals("SemiDyna" + year + ".par   -", list.listAdapter.getItem(0));
        list.onItemClick(null, null, 0, 0);
        // The size suffix appears only once the download has finished, so it is used as the done
        // signal.
        waitFor(() -> list.listAdapter.getItem(0).endsWith("KB"));
        assertEquals("SemiDyna" + year + ".par   1 KB", list.listAdapter.getItem(0));
        assertFalse(list.listAdapter.busy);

        // a point of this parameter year in the waypoint editor, converted to JGD2011
        WayPointList points = new WayPointList();
        GpxWaypoint wp = new GpxWaypoint();
        wp.name = "P1";
        wp.latitude = lat;
        wp.longitude = lon;
        wp.elevation = 10.0;
        points.add(wp);
        String path = FileScanner.getDataPath(app) + "semi_wpt.gpx";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(points.toXml(app).getBytes(StandardCharsets.UTF_8));
        }
        WayPointEditActivity editor = Robolectric.buildActivity(WayPointEditActivity.class,
                new Intent(app, WayPointEditActivity.class).putExtra("filename", path)).setup().get();
        // Rows before headerCount are headers, so this checks the first waypoint.
        editor.listView.setItemChecked(editor.headerCount, true);
        // onActionItemClicked needs the ActionMode that checking the item started; ListView keeps
        // it only in this private field.
        ActionMode mode = ReflectionHelpers.getField(editor.listView, "mChoiceActionMode");
        editor.onActionItemClicked(mode, editor.jgd2011MenuItem);

        // the point lies at 0.6 and 0.8 of its mesh cell (5' x 7.5')
        double fy = lat * 12 - Math.floor(lat * 12);
        double fx = lon * 8 - Math.floor(lon * 8);
        double dB = (1 - fy) * ((1 - fx) * 0.1 + fx * 0.3) + fy * ((1 - fx) * 0.5 + fx * 0.7);
        double dL = (1 - fy) * ((1 - fx) * 0.2 + fx * 0.4) + fy * ((1 - fx) * 0.6 + fx * 0.8);
        GpxWaypoint moved = editor.waypoints.get(0);
        // Dividing by 3600 turns the arc seconds into degrees, and the shift is subtracted.
        assertEquals(lat - dB / 3600, moved.latitude, 1e-10);
        assertEquals(lon - dL / 3600, moved.longitude, 1e-10);
        // The third column is not checked exactly, only that it lowers the elevation.
        assertTrue(moved.elevation < 10.0);
        assertEquals("JGD2011_R", moved.coordGeneration);
    }
}
