package recording;

import android.os.Bundle;

/**
 * The receiver's recording task as the service last heard of it: the task running on the device
 * (activeTask, e.g. an SD-card log) and the extras of the command that started it.
 */
public final class TrackRecorder {
    public Object target;
    public Bundle extras = new Bundle();
    public Runnable callback;
    public final Task activeTask = new Task();

    public static final class Task {
        public int id;
        public String name = "";
    }

    // forgets the task and its extras before a new SD-card command
    public void clear() {
        this.activeTask.id = 0;
        this.activeTask.name = "";
        this.extras.clear();
    }
}
