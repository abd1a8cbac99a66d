/*
 * Checks that TaskQueue runs its tasks one after another. Each task's progress reaches that task's
 * own listener, and the last task's completion does too. An error stops the queue before later
 * tasks run. A shared events list records every call in order.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    private final List<String> events = new ArrayList<>();

    private Task task(final String name, final boolean fail) {
        // The anonymous task reports through its listener field, which is only assigned after
        // construction.
        Task task = new Task() {
            @Override
            public void run() {
                events.add("run " + name);
                // One progress call before the outcome, to show that progress passes through.
                listener.onProgress(1, 1);
                if (fail) listener.onError(name + " failed");
                else listener.onComplete();
            }
        };
        task.listener = new ProgressListener() {
            public void onProgress(long progress, long max) { events.add("progress " + name); }
            public void onError(String message) { events.add("error " + message); }
            public void onComplete() { events.add("complete " + name); }
        };
        return task;
    }

    @Test
    public void runsTasksInOrderAndCompletesOnceAtTheEnd() {
        TaskQueue queue = new TaskQueue();
        queue.addTask(task("a", false), "a");
        queue.addTask(task("b", false), "b");
        queue.run();
        // Idles the main looper so work posted there runs before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected list has no "complete a" but does have "complete b"; only the final
        // completion reaches a task's listener.
        assertEquals(List.of("run a", "progress a", "run b", "progress b", "complete b"), events);
    }

    @Test
    public void stopsAtTheFirstError() {
        TaskQueue queue = new TaskQueue();
        queue.addTask(task("a", true), "a");
        queue.addTask(task("b", false), "b");
        queue.run();
        shadowOf(Looper.getMainLooper()).idle();
        // b never runs after a fails.
        assertEquals(List.of("run a", "progress a", "error a failed"), events);
    }
}
