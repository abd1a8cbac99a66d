/*
 * Drives a geoid download through one GeoidLoadTask in a TaskQueue. A single Events object serves
 * as both the task's listener and the queue's callback, so every notice lands in one ordered list.
 * After run() the main looper is idled, so notices posted to the main thread are recorded before
 * the list is read. A readable source must be copied byte for byte, and an unreadable one must end
 * with the error alone.
 */
package app.survey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The geoid download as DownloadDialog queues it (TaskQueue + GeoidLoadTask -> ResourceHelper.load).
@RunWith(RobolectricTestRunner.class)
public class GeoidDownloadQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records progress only when it reaches its maximum, so the list does not depend on how many
     * chunks the copy used.
     */
    static final class Events implements TaskListener {
        final ArrayList<String> seen = new ArrayList<>();

        public void onTaskStart(Task task, String name) { seen.add("start " + name); }
        public void onProgress(long progress, long max) { if (progress == max) seen.add("progress " + max); }
        public void onError(String message) { seen.add("error"); }
        public void onComplete() { seen.add("complete"); }
    }

    private static Events run(String url, String target) {
        Events events = new Events();
        TaskQueue queue = new TaskQueue();
        queue.addTask(new GeoidLoadTask(url, target, events), "Geoid data");
        // The callback is set after addTask and before run().
        queue.callback = events;
        queue.run();
        ShadowLooper.idleMainLooper();
        return events;
    }

    @Test
    public void downloadCompletesOrReportsOnlyTheError() throws Exception {
        File source = folder.newFile("jgeoid.bin");
        // Bytes cycle through 0..255, so a shifted or dropped chunk in the copy fails the byte
        // comparison.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(source.toPath(), data);
        File target = new File(folder.getRoot(), "copy.bin");

        // The source is passed as a file: URI string.
        Events ok = run(source.toURI().toString(), target.getPath());
        assertEquals("[progress 20000, start Geoid data, complete]", ok.seen.toString());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));

        // a failed download ends with the error alone, never a completion after it
        Events failed = run(new File(folder.getRoot(), "missing.bin").toURI().toString(), target.getPath() + "2");
        // The failed task still gets its start notice, and no progress reaches its maximum before
        // the error.
        assertEquals("[start Geoid data, error]", failed.seen.toString());
    }
}
