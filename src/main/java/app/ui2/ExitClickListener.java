/*
 * Ends the whole process with exit status 0, whichever dialog button was clicked.
 */
package app.ui2;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialog, int which) {
		System.exit(0);
	}
}
