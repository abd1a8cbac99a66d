/*
 * Handles a dialog click in one of several ways, chosen by the action code. The branch for that
 * code casts the untyped target, arg1 and arg2 to the types it expects, so a listener built with
 * the wrong objects throws ClassCastException when clicked rather than when it is built. Action 0
 * removes a layer, 1 sends a receiver command, 2 writes a file, 3 may dismiss a diagnostic dialog,
 * and any other value saves settings.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

import app.geo.SettingsHost;
import app.survey.LayerList;
import gpx.LayerSource;
import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.LayerListActivity;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.PrefActivity;
import jp.garmerix.drgps.PrefListActivity;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;
import app.settings.SettingsUtil;
import app.util.Converter;

public final class ActionClickListener implements DialogInterface.OnClickListener {
	/**
	 * Codes 0 to 3 have their own branches in onClick; any other value runs the settings-save
	 * branch.
	 */
	public final int action;
	public final Object target;
	public final Object arg1;
	public final Object arg2;

	public ActionClickListener(final Object target, final Object arg1,
			final Object arg2, int action) {
		super();
		this.target = target;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		switch (this.action) {
		case 0:
			LayerListActivity layerActivity = (LayerListActivity) this.target;
			int selectedIndex = layerActivity.selectedIndex;
			// Row 0 is never removed. The id of arg2 must be 100 or more, or 0 or less, so layers
			// with ids 1 to 99 stay put, but the row removed is the one at selectedIndex.
			if (selectedIndex > 0
					&& selectedIndex < ((LayerList) this.arg1).size()
					&& (((LayerSource) this.arg2).id >= 100L || ((LayerSource) this.arg2).id <= 0L)) {
				((LayerList) this.arg1).remove(layerActivity.selectedIndex);
				// selectedIndex is reset because after the removal the old index would point at
				// the next layer.
				layerActivity.selectedIndex = -1;
				((LayerList) this.arg1).save();
				layerActivity.adapter.notifyDataSetChanged();
			}
			break;
		case 1:
			MainActivity mainActivity = (MainActivity) this.target;
			if (mainActivity.locationService != null) {
				// A checked arg1 gives 1 as the second sendCommand argument, otherwise 0; a
				// checked arg2 picks command 131072, otherwise 262144.
				final int refreshInterval = ((RadioButton) this.arg1)
						.isChecked() ? 1 : 0;
				final int command = ((RadioButton) this.arg2).isChecked() ? 131072
						: 262144;
				String version = "";
				// Only the 131072 command checks the firmware; an older version shows a toast and
				// returns without sending anything.
				if (((RadioButton) this.arg2).isChecked()) {
					DrGPSLocationService locationService = mainActivity.locationService;
					locationService.getClass();
					version = DrGPSLocationService.refreshAndGetState().connection.firmwareVersion;
					// The comparison is part by part as numbers, so "1.3.9" is older than "1.3.17".
					if (compareVersion(version, "1.3.17") < 0) {
						Toast.makeText(mainActivity,
								"Error F/W can not resolved. Please retry again.",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				mainActivity.locationService.getClass();
				DrGPSLocationService.sendCommand(command, refreshInterval);
			}
			break;
		case 2:
			PrefListActivity prefListActivity = (PrefListActivity) this.target;
			File file = (File) this.arg1;
			InputStream stream = (InputStream) this.arg2;
			prefListActivity.writeFile(file, stream);
			break;
		case 3:
			// Both checkboxes must be checked, otherwise the confirm dialog stays open.
			if (((CheckBox) this.arg1).isChecked()
					&& ((CheckBox) this.arg2).isChecked()) {
				RecieverDiagnosticActivity diagnosticActivity = (RecieverDiagnosticActivity) this.target;
				if (diagnosticActivity.confirmDialog != null) {
					diagnosticActivity.confirmDialog.dismiss();
					diagnosticActivity.confirmDialog = null;
				}
			}
			break;
		default:
			// arg1 must be a PrefActivity and arg2 the EditText whose text goes to
			// SettingsUtil.save; a null arg1 makes the click do nothing.
			SettingsHost settingsHost = (SettingsHost) this.arg1;
			if (settingsHost != null) {
				String text = ((EditText) this.arg2).getText().toString();
				PrefActivity activity = (PrefActivity) settingsHost;
				final boolean saved = SettingsUtil.save(activity, text);
				// The title is refreshed whether or not the save worked; only the toast text
				// differs.
				String currentTitle = SettingsUtil.getDefaultFileName(activity);
				activity.updateTitle(currentTitle, false);
				Toast.makeText(
						activity,
						activity.getString(saved ? R.string.save_settings_success
								: R.string.save_settings_failed),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	// Compares dotted versions part by part as numbers ("1.13" is newer than "1.3.17"); a missing
	// or non-numeric part counts as 0.
	public static int compareVersion(String version, String other) {
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		// The loop covers the longer array, and the first part that differs decides the result,
		// e.g. "1.4" against "1.3.17" gives 1 at the second part.
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int a = i < parts.length ? Converter.parseInt(parts[i]) : 0;
			int b = i < otherParts.length ? Converter.parseInt(otherParts[i]) : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}
}
