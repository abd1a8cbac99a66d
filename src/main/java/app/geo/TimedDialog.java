/*
 * Holds an alert dialog with a pending timed dismiss; dismiss cancels the task scheduled on
 * handler, closes the dialog while ignoring errors and clears dialog so later calls do nothing.
 */
package app.geo;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

import androidx.activity.DeferredAction;
import jp.garmerix.drgps.DrGPSLocationService;

public final class TimedDialog {
	public static TimedDialog instance = null;
	public static DrGPSLocationService locationService = null;
	public AlertDialog dialog = null;
	public String message;
	public TextView messageView;
	public int delay;
	public Handler handler;
	public DeferredAction dismissTask;
	
	public final void dismiss() {
		if (dialog != null) {
			try {
				handler.removeCallbacks(dismissTask);
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}
	}
}
