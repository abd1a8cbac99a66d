package app.listener;

import com.google.android.material.snackbar.Snackbar;

/**
 * A deferred step of the main screen's tasks: kind 10 closes the "Settings applying..." snackbar
 * that its owner showed.
 */
public final class TaskRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object target;

    public TaskRunnable(Object owner, int kind, Object target) {
        this.owner = owner;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((Snackbar) target).dismiss();
    }
}
