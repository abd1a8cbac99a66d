/*
 * On a long click, calls MainActivity.saveDmpOffsets with false, true, true. Returning true
 * consumes the long click, so no normal click follows it.
 */
package app.ui2;

import android.view.View;

import jp.garmerix.drgps.MainActivity;

public final class MainLongClickListener implements View.OnLongClickListener {
	public final MainActivity activity;

	public MainLongClickListener(final MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		this.activity.saveDmpOffsets(false, true, true);
		return true;
	}
}
