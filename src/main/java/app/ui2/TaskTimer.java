/*
 * Timer task that runs a job chosen by kind when it fires. Kind 0 posts the activity's refreshTask
 * to its main handler, kind 1 updates ToggleState flags, and any other kind posts a DeferredAction
 * with code 23 to a WorkerFragment's handler.
 */
package app.ui2;

import androidx.activity.DeferredAction;

import app.audio.ToggleState;
import app.worker.WorkerFragment;

import java.util.TimerTask;

import jp.garmerix.drgps.MainActivity;

public final class TaskTimer extends TimerTask {
	public int kind;
	public final Object target;

	public TaskTimer(int kind, final Object target) {
		super();
		this.kind = kind;
		this.target = target;
	}

	public TaskTimer(final ToggleState toggleState) {
		this(1, toggleState);
	}

	public final void run() {
		switch (this.kind) {
		case 0:
			final MainActivity activity = (MainActivity) this.target;
			activity.mainHandler.post(activity.refreshTask);
			break;
		case 1:
			final ToggleState state = (ToggleState) this.target;
			// While pending is set, nothing changes. Otherwise pending becomes true only if
			// nothing was queued since the last run, and queued is then reset.
			if (state.pending) {
				break;
			}
			state.pending = !state.queued;
			state.queued = false;
			break;
		default:
			((WorkerFragment) this.target).handler.post(new DeferredAction(23, this));
			break;
		}
	}
}
