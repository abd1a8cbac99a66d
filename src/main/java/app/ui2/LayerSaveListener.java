/*
 * Copies a dialog's text fields into a LayerSource: the one passed in, or a new one with a
 * generated id and a default zoom range. The list is appended to and saved only when edit is
 * false, and the adapter is notified in every case so the rows redraw.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Calendar;

import gpx.LayerSource;
import app.coords.LayerAttribution;
import app.survey.LayerList;
import jp.garmerix.drgps.LayerListActivity;

public final class LayerSaveListener implements DialogInterface.OnClickListener {
	public final LayerListActivity activity;
	public final LayerSource layerSource;
	public final EditText name;
	public final EditText url;
	public final EditText extension;
	public final EditText organization;
	public final EditText copyrightUrl;
	public final EditText investigator;
	public final boolean edit;

	public LayerSaveListener(final LayerListActivity activity,
			final LayerSource layerSource, final EditText name,
			final EditText url, final EditText extension, final EditText organization,
			final EditText copyrightUrl, final EditText investigator, final boolean edit) {
		super();
		this.activity = activity;
		this.layerSource = layerSource;
		this.name = name;
		this.url = url;
		this.extension = extension;
		this.organization = organization;
		this.copyrightUrl = copyrightUrl;
		this.investigator = investigator;
		this.edit = edit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LayerList layers = this.activity.adapter.layers;
		LayerSource layer = this.layerSource == null ? new LayerSource()
				: this.layerSource;

		if (this.layerSource == null) {
			// New layers get an id built from the current date and time
			final Calendar calendar = Calendar.getInstance();
			// Example: year offset 4, day of year 75 and time 10:20:30 give 400000000 + 7500000 +
			// 36000 + 1200 + 30 = 407537230. The time part is at most 86399, below the 100000 day
			// step, so different seconds in a year never give the same id. Ids of 100 and up also
			// pass ActionClickListener's removal check.
			layer.id = calendar.get(Calendar.DAY_OF_YEAR) * 100000
					+ (calendar.get(Calendar.YEAR) - 2020) * 100000000L
					+ calendar.get(Calendar.HOUR_OF_DAY) * 3600
					+ calendar.get(Calendar.MINUTE) * 60
					+ calendar.get(Calendar.SECOND);
			// the zoom range its tiles are fetched for (the map asks for none outside it)
			layer.minZoom = 5;
			layer.maxZoom = 18;
		}
		layer.name = this.name.getText().toString();
		layer.url = this.url.getText().toString();
		layer.extension = this.extension.getText().toString();
		// The attribution is changed in place, so layer.attribution must already exist, even on a
		// newly created LayerSource.
		LayerAttribution attribution = layer.attribution;
		attribution.organization = this.organization.getText().toString();
		attribution.copyrightUrl = this.copyrightUrl.getText().toString();
		attribution.investigator = this.investigator.getText().toString();
		// The layer is appended and the list saved only when edit is false; otherwise the edits
		// stay in memory.
		if (!this.edit) {
			layers.add(layer);
			// Resets selectedIndex, which ActionClickListener action 0 reads to decide which row
			// to remove.
			this.activity.selectedIndex = -1;
			layers.save();
		}
		this.activity.adapter.notifyDataSetChanged();
	}
}
