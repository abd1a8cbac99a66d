package app.geo;

import android.os.Handler;

import java.util.TimerTask;

import androidx.activity.DeferredAction;

/**
 * The averaging progress tick of the waypoint dialog: each run posts DeferredAction case 26 to the
 * dialog's thread, which steps the progress bar and, past its maximum, waits for the base position.
 */
public final class PositionTimerTask extends TimerTask {
    public final DialogButtonClickListener owner;
    public final Handler handler;

    public PositionTimerTask(DialogButtonClickListener owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.post(new DeferredAction(26, this));
    }
}
