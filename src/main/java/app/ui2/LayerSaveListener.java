package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Calendar;

import gpx.LayerSource;
import app.coords.CoordinateConverter;
import app.survey.LayerList;
import jp.garmerix.drgps.LayerListActivity;

/**
 * Copies the dialog fields into a layer. A null layerSource means a new LayerSource is created and
 * given an id.
 */
public final class LayerSaveListener implements DialogInterface.OnClickListener {
	public final LayerListActivity activity;
	public final LayerSource layerSource;
	public final EditText name;
	public final EditText url;
	public final EditText copyright;
	public final EditText label;
	public final EditText extra;
	public final EditText note;
	public final boolean bAdd;

	public LayerSaveListener(final LayerListActivity activity,
			final LayerSource layerSource, final EditText name,
			final EditText url, final EditText copyright, final EditText label,
			final EditText extra, final EditText note, final boolean bAdd) {
		super();
		this.activity = activity;
		this.layerSource = layerSource;
		this.name = name;
		this.url = url;
		this.copyright = copyright;
		this.label = label;
		this.extra = extra;
		this.note = note;
		this.bAdd = bAdd;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LayerList layers = this.activity.adapter.layers;
		LayerSource layer = this.layerSource == null ? new LayerSource()
				: this.layerSource;

		if (this.layerSource == null) {
			// New layers get an id built from the current date and time
			final Calendar calendar = Calendar.getInstance();
			// Example: year 2024, day 100, 10:30:15 gives 4*100000000 + 100*100000 + 37815 =
			// 410037815. Seconds of day stay below 100000 and day*100000 below 100000000, so the
			// fields never overlap.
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
		layer.extension = this.copyright.getText().toString();
		CoordinateConverter converter = layer.converter;
		converter.label = this.label.getText().toString();
		converter.extra = this.extra.getText().toString();
		converter.note = this.note.getText().toString();
		// The layer is appended and the list saved only when bAdd is false; otherwise the edits
		// stay in memory.
		if (!this.bAdd) {
			layers.add(layer);
			// Clears the selection so it cannot point past the changed list.
			this.activity.selectedIndex = -1;
			layers.save();
		}
		this.activity.adapter.notifyDataSetChanged();
	}
}
