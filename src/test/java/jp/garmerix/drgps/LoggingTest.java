package jp.garmerix.drgps;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garmerix.drgps.util.LogFileUtil;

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
}
