package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.garmerix.drgps.util.LogFileUtil;
import receiver.SimulatedReceiver;

// The NMEA log button has the service write the receiver's stream into a log in the log
// folder, which the log list shows.
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    // each test's service reads its own test's settings (the state outlives a service in a process)
    @Before
    public void newProcess() {
        DrGPSLocationService.appState = null;
    }

    @Test
    public void nmeaLogButtonWritesALocalLogThatTheLogListShows() throws Exception {
        MainActivity activity = SurveyPointTest.connectedMainScreen(4);
        activity.findViewById(R.id.nmeaButton).performClick();
        SurveyPointTest.waitFor(() -> !LogFileUtil.currentLogFileName().isEmpty(), 5000);
        File log = new File(LogFileUtil.getLogFolderPath(activity) + LogFileUtil.currentLogFileName());
        SurveyPointTest.waitFor(() -> log.length() > 2000, 5000);
        ImageView button = activity.findViewById(R.id.nmeaButton);
        // the service posts the flags once it has started the log: the screen shows them when it next runs
        SurveyPointTest.waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause, 2000);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.nmeaButton).performClick();
        SurveyPointTest.waitFor(() -> LogFileUtil.currentLogFileName().isEmpty(), 5000);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("$GNGGA,"));

        LogListActivity list = Robolectric.buildActivity(LogListActivity.class).setup().get();
        SurveyPointTest.waitFor(() -> list.logFiles.size() > 0, 2000);
        assertTrue(list.logFiles.contains(log));
    }

    // Taps a log button (and OKs its header dialog) until its log starts or stops: a command sent
    // while the service applies the last one is dropped, and the user taps again.
    private static void tap(MainActivity activity, int button, boolean dialog, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            activity.findViewById(button).performClick();
            if (dialog) {
                ShadowLooper.idleMainLooper();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            SurveyPointTest.waitFor(done, 2000);
        }
    }

    // Logs on the receiver and the raw logs: the SD NMEA button has the receiver log to its card; the
    // raw log buttons' header dialog starts the phone's log of the receiver's UBX frames, or the
    // receiver's own on its card; each button stops its log. The SD row shows: the receiver has a card
    @Test
    public void sdAndRawLogsThroughTheirButtons() throws Exception {
        MainActivity activity = SurveyPointTest.connectedMainScreen(4);
        assertTrue(ReceiverSession.await(() -> activity.findViewById(R.id.lyLogSD).getVisibility() == View.VISIBLE));
        SimulatedReceiver receiver = SimulatedReceiver.paired();
        java.util.function.Function<String, String> sdLog = type -> receiver.sdCard.keySet().stream()
                .filter(n -> n.endsWith(type)).findFirst().orElse(null);
        tap(activity, R.id.nmeaButtonSD, false, () -> sdLog.apply(".txt") != null);
        tap(activity, R.id.imgRowData, true, () -> LogFileUtil.currentLogFileName().endsWith(".ubx"));
        tap(activity, R.id.imgRowDataSD, true, () -> sdLog.apply(".ubx") != null);
        File raw = new File(LogFileUtil.getLogFolderPath(activity) + LogFileUtil.currentLogFileName());
        SurveyPointTest.waitFor(() -> raw.length() > 200, 5000);
        tap(activity, R.id.nmeaButtonSD, false, () -> !DrGPSLocationService.getReceiver().logState.nmeaSdLogging);
        tap(activity, R.id.imgRowData, false, () -> LogFileUtil.currentLogFileName().isEmpty());
        tap(activity, R.id.imgRowDataSD, false, () -> !DrGPSLocationService.getReceiver().logState.rawSdLogging);
        long[] sizes = {raw.length(), receiver.sdCard.get(sdLog.apply(".txt")).length, receiver.sdCard.get(sdLog.apply(".ubx")).length};
        SurveyPointTest.waitFor(() -> false, 2500);
        assertArrayEquals(sizes, new long[] {raw.length(), receiver.sdCard.get(sdLog.apply(".txt")).length, receiver.sdCard.get(sdLog.apply(".ubx")).length});
        assertTrue(new String(receiver.sdCard.get(sdLog.apply(".txt"))).contains("$GNGGA,"));
        assertArrayEquals(new byte[] {(byte) 0xB5, 0x62}, Arrays.copyOf(Files.readAllBytes(raw.toPath()), 2));
        assertArrayEquals(new byte[] {(byte) 0xB5, 0x62}, Arrays.copyOf(receiver.sdCard.get(sdLog.apply(".ubx")), 2));
    }

    // The raw log's header dialog: a session name longer than its 32-byte field is cut to it
    @Test
    public void rawHeaderLongerThanItsFieldIsCut() throws Exception {
        MainActivity activity = SurveyPointTest.connectedMainScreen(4);
        activity.findViewById(R.id.imgRowData).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtRawSession)).setText("Session 2026-12-16 north bank, tower 3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Session 2026-12-16 north bank, t", prefs.getString("RAW_HD_SESSION", ""));
        // the raw log it started is stopped again
        SurveyPointTest.waitFor(() -> LogFileUtil.currentLogFileName().endsWith(".ubx"), 5000);
        tap(activity, R.id.imgRowData, false, () -> LogFileUtil.currentLogFileName().isEmpty());
    }

    // "Log on Android" logs from the connection on, here as a CSV track with the chosen columns;
    // fixes slower than the speed filter are left out
    @Test
    public void logOnAndroidWritesTheCsvTrackThatTheSpeedFilterStops() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("PREF_DATA_SERVICE_MSGLOG_AND", true).putString("PREF_LOG_TYPE", "3")
                .putBoolean("PREF_LOG_WRITE_SPEED_HEAD", true).putBoolean("PREF_LOG_WRITE_ACC", true).commit();
        MainActivity activity = SurveyPointTest.connectedMainScreen(4);
        SurveyPointTest.waitFor(() -> LogFileUtil.currentLogFileName().endsWith(".csv"), 5000);
        File log = new File(LogFileUtil.getLogFolderPath(activity) + LogFileUtil.currentLogFileName());
        SurveyPointTest.waitFor(() -> log.length() > 200, 5000);
        prefs.edit().putString("PREF_LOG_SPEED_FILTER", "1").commit();
        SurveyPointTest.waitFor(() -> false, 1500);
        long size = log.length();
        SurveyPointTest.waitFor(() -> false, 2500);
        assertEquals(size, log.length());
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("time,latitude,longitude,height,speed,heading,hacc,vacc", lines.get(0));
        assertEquals(8, lines.get(1).split(",").length);
        assertTrue(lines.get(1).contains(",35.0"));
    }
}
