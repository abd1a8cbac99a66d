package recording;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The receiver's recording task as the service keeps it: the SD-card command waiting to be sent
 * (activeTask) and the extras of the command that started it.
 */
public final class TrackRecorder {
    public Object target;
    public Bundle extras = new Bundle();
    public Runnable callback;
    public final Task activeTask = new Task();

    // an SD-card command of several parts: its text and the list of its attachments
    public static final class Task {
        public String text = "";
        public final ArrayList<String> attachments = new ArrayList<>();
    }

    // forgets the task and its extras before a new SD-card command
    public void clear() {
        this.activeTask.text = "";
        this.activeTask.attachments.clear();
        this.extras.clear();
    }
}
