/*
 * Three tests end in the session's GPX file. The first edits the session dialog on a main screen
 * that has a stored receiver name but no START, then checks what OK writes to preferences, to
 * surveySettings and to the session label. The second writes a log of 13 GGA fixes, picks it on
 * the data screen's log tab and checks the point saved from a typed time. The third calls
 * SurveySession.parseLogFile directly on a cut-off GPX file and checks the file is left unchanged.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.audio.SurveySession;
import app.survey.SurveySettings;
import data.FileListFragment;
import gpx.GpxWaypoint;
import gpx.WayPointList;
import jp.garmerix.drgps.util.LogFileUtil;
import receiver.SimulatedReceiver;
import start.ServiceHost;

// The session settings dialog and a point from a survey log's time window: both end in the
// session's GPX file.
@RunWith(RobolectricTestRunner.class)
public class SessionFileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionDialogOkSavesTheSettingsAndTheSessionFileFollows() {
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        // a receiver picked before: the main screen binds the service at its start
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA", true)
                .putString("BluetoothPairedName", SimulatedReceiver.NAME).commit();
        // The service is made bindable so the main screen can bind at start, but no START is
        // handed to it, so the dialog is used without a live receiver.
        ServiceHost.bindable(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the main looper lets the binding and the screen's posted start-up work finish
        // before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnSessionEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText session = dialog.findViewById(R.id.edtSessionName);
        // The new id is derived from the one the dialog shows, so the test knows the exact id to
        // expect back after OK.
        String next = SurveySettings.nextSessionId(session.getText().toString(), false);
        session.setText(next);
        ((EditText) dialog.findViewById(R.id.edtWorkerName)).setText("Sato");
        ((Spinner) dialog.findViewById(R.id.spnAntennaName)).setSelection(7);
        ((EditText) dialog.findViewById(R.id.edtAntennaSN)).setText("A-123");
        // Any work posted by the edits, such as the spinner's selection, runs before OK reads the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Sato", prefs.getString("NAVI_WAYPOINT_WORKERNAME", ""));
        // Spinner position 7 is expected to save the antenna type "RWP RWP" with constant 0.04,
        // and the float is compared with a tolerance.
        assertEquals("RWP RWP", prefs.getString("NAVI_WAYPOINT_ANT_TYPE", ""));
        assertEquals("A-123", prefs.getString("NAVI_WAYPOINT_ANT_NUM", ""));
        assertEquals(0.04f, prefs.getFloat("NAVI_WAYPOINT_ANT_CONST", 0), 1e-6);
        assertEquals(next, activity.surveySettings.session);
        // The expected name is the session id, an underscore, the current year and "_wpt.gpx"; the
        // year is taken from Calendar so the check does not depend on the run date.
        assertTrue(SurveySettings.buildGpxFileName(activity, activity.surveySettings.session)
                .endsWith("/" + next + "_" + Calendar.getInstance().get(Calendar.YEAR) + "_wpt.gpx"));
        assertTrue(((TextView) activity.findViewById(R.id.txtSession)).getText().toString().startsWith(next));
    }

    // The time is typed in local time (here 08:00:01 in Japan, 23:00:01 UTC the day before, as the
    // log's GGA has it); the 10 s window holds five fixes at each of two latitudes.
    @Test
    public void pointFromALogWindowIsTheWindowsMean() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        File log = new File(LogFileUtil.getLogFolderPath(app) + "2026-12-15_230000.txt");
        try (FileWriter out = new FileWriter(log)) {
            out.write("$GNTXT,01,01,02,BIZ_F,1000,15,HPG 1.32*00\r\n");
            for (int s = 0; s < 13; s++) {
                // For s = 0..12 the times run from 230000 to 230012. Even s gives 3500.000000,
                // which is 35.0°; odd s gives 3500.001200, which is 35° + 0.0012'/60 = 35.00002°.
                // The window from 23:00:01 holds s = 1..10, five of each, so the mean is 35.00001.
                out.write(String.format(Locale.US, "$GNGGA,2300%02d.00,3500.%06d,N,13900.000000,E,1,12,0.70,50.000,M,0.000,M,,*00\r\n",
                        s, s % 2 * 1200));
            }
        }
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        ((ViewPager) data.findViewById(R.id.view_pager)).setCurrentItem(FileListFragment.TAB_LOGS);
        FileListFragment logs = null;
        // Up to 500 rounds of 20 ms: each round runs the looper and scans the fragments for the
        // log tab. The loop ends once that tab has listed the log. If the tab never appears, logs
        // stays null and the click below throws.
        for (int i = 0; i < 500 && (logs == null || logs.entries.isEmpty()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Object f : data.getSupportFragmentManager().getFragments()) {
                // A fragment that is not the log tab keeps the previous value, so the last match
                // found wins.
                logs = f instanceof FileListFragment && ((FileListFragment) f).tab == FileListFragment.TAB_LOGS ? (FileListFragment) f : logs;
            }
        }
        // Row 0 is the only log written into the log folder.
        logs.listView.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtLogTime)).setText("08:00:01");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A fresh SurveySettings loaded from preferences gives the current session id, so the test
        // reads the same file the dialog wrote.
        SurveySettings settings = new SurveySettings(null);
        settings.load(app);
        WayPointList list = new WayPointList();
        list.load(SurveySettings.buildGpxFileName(app, settings.session), false);
        assertEquals(1, list.size());
        assertEquals(35.00001, ((GpxWaypoint) list.get(0)).latitude, 1e-8);
    }

    // A session file that cannot be read (cut off in the middle of a point) is left as it is: the
    // point from the log is refused instead of replacing the file's points.
    @Test
    public void unreadableSessionFileIsNotOverwritten() throws Exception {
        SurveySettings settings = new SurveySettings(null);
        settings.load(app);
        File gpx = new File(SurveySettings.buildGpxFileName(app, settings.session));
        gpx.getParentFile().mkdirs();
        // An XML header, a gpx element and an opened wpt with no closing tags: a file that cannot
        // be parsed as GPX.
        String cut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<gpx version=\"1.1\">\r\n\t<wpt lat=\"35.0\" lon=\"139.0\">";
        Files.write(gpx.toPath(), cut.getBytes("UTF-8"));
        File log = new File(LogFileUtil.getLogFolderPath(app) + "2026-12-15_230000.txt");
        try (FileWriter out = new FileWriter(log)) {
            out.write("$GNTXT,01,01,02,BIZ_F,1000,15,HPG 1.32*00\r\n");
            for (int s = 0; s < 13; s++) {
                // Each fix here lies at 35.0°, 139.0°, one per second from 23:00:00 to 23:00:12.
                out.write(String.format(Locale.US, "$GNGGA,2300%02d.00,3500.000000,N,13900.000000,E,1,12,0.70,50.000,M,0.000,M,,*00\r\n", s));
            }
        }

        // 82800000 ms is 23:00:00 and 86400000 ms is 24:00:00, a window that covers all 13 fixes.
        // The call returns 2 for this refusal, and the file must keep exactly the bytes written
        // above.
        assertEquals(2, SurveySession.parseLogFile(app, log, 82800000L, 86400000L));
        assertEquals(cut, new String(Files.readAllBytes(gpx.toPath()), "UTF-8"));
    }
}
