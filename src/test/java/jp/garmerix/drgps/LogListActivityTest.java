/*
 * Robolectric tests for the log list screen. Each test writes files straight into the FileScanner
 * data path, builds LogListActivity and waits for its list to fill off the main thread. It then
 * checks the row count, the totals line, a multi-select delete, and overlapping reloads.
 * LogFileUtil.currentName is static and outlives the test, so the test that sets it puts it back
 * at its end.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.audio.FileScanner;
import jp.garmerix.drgps.util.LogFileUtil;

@RunWith(RobolectricTestRunner.class)
public class LogListActivityTest {
    /**
     * The Robolectric application, used both to resolve the data path and to reach the default
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The name is appended to the data path with no separator added, so callers pass a bare file
     * name. The file holds the given number of zero bytes, which lets a test choose its size
     * exactly.
     */
    private File write(String name, int bytes) throws Exception {
        File file = new File(FileScanner.getDataPath(context) + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * Polls at most 100 times, 20 ms apart (about 2 s), and idles the main looper each round so
     * the loaded list posted back to it is applied. If the list is still empty it returns quietly
     * and the test's own assertions fail instead.
     */
    private void waitForList(LogListActivity activity) throws Exception {
        for (int i = 0; i < 100 && activity.listView.getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    // The logs (not the waypoint files) with count, MB and share of PREF_LOG_TOTAL_LOGSIZE;
    // delete keeps the log being written
    @Test
    public void listsTotalsAndDeletes() throws Exception {
        // With two 1 MB logs and this setting at "2", the status reads 2.0 MB, and 2.0 of 2 is the
        // 100.0% the assertion expects.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_LOG_TOTAL_LOGSIZE", "2").commit();
        write("2026-12-16_a.txt", 1024 * 1024);
        File open = write("2026-12-16_b.ubx", 1024 * 1024);
        // A waypoint file in the same folder, which must not count toward the two logs.
        write("s1_2026_wpt.gpx", 10);
        // Marks the .ubx file as the log being written, so the delete below has to keep it.
        LogFileUtil.currentName = open.getName();
        ActivityController<LogListActivity> controller = Robolectric.buildActivity(LogListActivity.class).setup();
        LogListActivity activity = controller.get();
        waitForList(activity);
        assertEquals(2, activity.logFiles.size());
        String status = ((TextView) activity.findViewById(R.id.txtStaus)).getText().toString();
        assertTrue(status, status.startsWith("2 files, 2.0 MB") && status.endsWith("(100.0%)"));

        // Both rows are checked before the action item runs, yet only the file not marked as
        // current may be removed.
        android.view.ActionMode mode = activity.listView.startActionMode(activity);
        activity.onItemCheckedStateChanged(mode, 0, 0, true);
        activity.onItemCheckedStateChanged(mode, 1, 0, true);
        activity.onActionItemClicked(mode, new org.robolectric.fakes.RoboMenuItem(1));
        assertEquals(1, activity.logFiles.size());
        assertTrue(open.exists());
        assertFalse(new File(FileScanner.getDataPath(context) + "2026-12-16_a.txt").exists());
        // Clears the static back to empty so later tests see no log being written.
        LogFileUtil.currentName = "";
    }

    // Two reloads in quick succession (two resumes) list each file once
    @Test
    public void quickReloadsListEachFileOnce() throws Exception {
        // 500 files make each load take long enough for the two reloads below to overlap.
        for (int i = 0; i < 500; i++) {
            write("2026-12-17_" + i + ".txt", 10);
        }
        LogListActivity activity = Robolectric.buildActivity(LogListActivity.class).setup().get();
        waitForList(activity);
        // Two reloads back to back: if both results were appended, the list would hold 1000 rows,
        // not 500.
        activity.reloadLogs();
        activity.reloadLogs();
        // Sleeping lets both background loads finish, and idling then delivers their results to
        // the list.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(500, activity.logFiles.size());
        assertEquals(500, activity.listView.getCount());
    }

    // The selection mode can end while a reload that found a new file has not yet rebuilt the checks
    @Test
    public void selectionEndsDuringReload() throws Exception {
        write("2026-12-17_c.txt", 10);
        LogListActivity activity = Robolectric.buildActivity(LogListActivity.class).setup().get();
        waitForList(activity);
        android.view.ActionMode mode = activity.listView.startActionMode(activity);
        activity.onItemCheckedStateChanged(mode, 0, 0, true);
        write("2026-12-17_d.txt", 10);
        activity.reloadLogs();
        // Sleeps without idling, so the reload that found the second file has its result waiting
        // on the main looper. The action mode is then ended before that result is applied.
        Thread.sleep(300);
        activity.onDestroyActionMode(mode);
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.logFiles.size());
    }
}
