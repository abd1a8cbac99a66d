package util;

import app.audio.BeepPlayer;

/**
 * Deferred beeps of the receiver diagnostic, picked by kind: 13 the end-of-run beep (owner the
 * diagnostic screen), 14 the reminder to turn the receiver (owner its ReceiverCallback). arg is
 * the BeepPlayer whose level was set when the beep was scheduled.
 */
public final class DelayedBeep implements Runnable {
	public final Object owner;
	public final int kind;
	public final Object arg;

	public DelayedBeep(Object owner, int kind, Object arg) {
		this.owner = owner;
		this.kind = kind;
		this.arg = arg;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 13:
		case 14:
			BeepPlayer player = (BeepPlayer) arg;
			player.beepForLevel(player.lastLevel);
			break;
		}
	}
}
