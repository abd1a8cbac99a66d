package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.garmerix.drgps.util.LogFileUtil;
import receiver.SimulatedReceiver;

// M12: the NMEA log button has the service write the receiver's stream into a log in the log
// folder, which the log list shows.
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void nmeaLogButtonWritesALocalLogThatTheLogListShows() throws Exception {
        MainActivity activity = SurveyPointTest.connectedMainScreen(4);
        activity.findViewById(R.id.nmeaButton).performClick();
        SurveyPointTest.waitFor(() -> !LogFileUtil.currentLogFileName().isEmpty(), 5000);
        File log = new File(LogFileUtil.getLogFolderPath(activity) + LogFileUtil.currentLogFileName());
        SurveyPointTest.waitFor(() -> log.length() > 2000, 5000);
        activity.findViewById(R.id.nmeaButton).performClick();
        SurveyPointTest.waitFor(() -> LogFileUtil.currentLogFileName().isEmpty(), 5000);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("$GNGGA,"));

        LogListActivity list = Robolectric.buildActivity(LogListActivity.class).setup().get();
        SurveyPointTest.waitFor(() -> list.logFiles.size() > 0, 2000);
        assertTrue(list.logFiles.contains(log));
    }

    // A command sent while the service applies the last one is dropped: the user taps again.
    private static void stop(MainActivity activity, int button, BooleanSupplier stopped) throws Exception {
        for (int i = 0; i < 3 && !stopped.getAsBoolean(); i++) {
            activity.findViewById(button).performClick();
            SurveyPointTest.waitFor(stopped, 2000);
        }
    }

    // M12 on the receiver and the raw log: the SD NMEA button has the receiver log to its card; the
    // raw log button's header dialog starts the phone's log of the receiver's UBX frames
    @Test
    public void sdNmeaLogAndRawLogThroughItsHeaderDialog() throws Exception {
        MainActivity activity = SurveyPointTest.connectedMainScreen(4);
        SimulatedReceiver receiver = SimulatedReceiver.paired();
        activity.findViewById(R.id.nmeaButtonSD).performClick();
        activity.findViewById(R.id.imgRowData).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SurveyPointTest.waitFor(() -> LogFileUtil.currentLogFileName().endsWith(".ubx"), 5000);
        File raw = new File(LogFileUtil.getLogFolderPath(activity) + LogFileUtil.currentLogFileName());
        SurveyPointTest.waitFor(() -> raw.length() > 200 && receiver.sdCard.keySet().stream().anyMatch(n -> n.endsWith(".txt")), 5000);
        stop(activity, R.id.nmeaButtonSD, () -> !DrGPSLocationService.getReceiver().logState.nmeaSdLogging);
        stop(activity, R.id.imgRowData, () -> LogFileUtil.currentLogFileName().isEmpty());
        String sdName = receiver.sdCard.keySet().stream().filter(n -> n.endsWith(".txt")).findFirst().get();
        long rawSize = raw.length();
        int sdSize = receiver.sdCard.get(sdName).length;
        SurveyPointTest.waitFor(() -> false, 2500);
        assertEquals(rawSize, raw.length());
        assertEquals(sdSize, receiver.sdCard.get(sdName).length);
        assertTrue(new String(receiver.sdCard.get(sdName)).contains("$GNGGA,"));
        assertArrayEquals(new byte[] {(byte) 0xB5, 0x62}, Arrays.copyOf(Files.readAllBytes(raw.toPath()), 2));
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
