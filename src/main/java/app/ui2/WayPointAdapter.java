/*
 * Feeds a list view from one list that may hold waypoints (GpxWaypoint) or distance-table rows
 * (String[]), choosing a layout per item type. modeFlag serves both kinds: for waypoints it shows
 * the selection check box, and for table rows it picks angle and distance over north and east. A
 * recycled view is reused only when its id matches the kind of row being drawn.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import gpx.GpxWaypoint;
import jp.garmerix.drgps.R;

/**
 * Rows of the waypoint editor: its points (GpxWaypoint, a check box while modeFlag is set) or the
 * rows of its distance table (String[6]: pair, angle, distance, height difference, north, east;
 * modeFlag picks angle/distance over north/east).
 */
public final class WayPointAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	/**
	 * Held as given; getCount and getView read it on each call.
	 */
	public final List items;
	public boolean modeFlag = false;

	public WayPointAdapter(Context context, List items) {
		super();
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(final int position) {
		return this.items.get(position);
	}

	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		Object item = this.items.get(position);
		if (item instanceof String[]) {
			String[] row = (String[]) item;
			// Only a recycled view with id lyComputeLine is reused here. Example:
			// {"A-B","45","10.0","0.5","7.1","7.1"} shows 45 and "10.0  0.5" with modeFlag set,
			// else 7.1 and "7.1  0.5"; row[3] is always appended.
			View line = convertView != null && convertView.getId() == R.id.lyComputeLine ? convertView
					: this.inflater.inflate(R.layout.wp_compute_line, parent, false);
			((TextView) line.findViewById(R.id.txtPair)).setText(row[0]);
			((TextView) line.findViewById(R.id.txtValue1)).setText(this.modeFlag ? row[1] : row[4]);
			((TextView) line.findViewById(R.id.txtValue2)).setText((this.modeFlag ? row[2] : row[5]) + "  " + row[3]);
			return line;
		}
		// Any item that is not a String[] is cast as a waypoint.
		GpxWaypoint wp = (GpxWaypoint) item;
		View line = convertView != null && convertView.getId() != R.id.lyComputeLine ? convertView
				: this.inflater.inflate(R.layout.wp_list_line, parent, false);
		CheckBox check = (CheckBox) line.findViewById(R.id.chkLine);
		check.setVisibility(this.modeFlag ? View.VISIBLE : View.GONE);
		// Checked state follows the waypoint even while the box is hidden.
		check.setChecked(wp.isSelected());
		((TextView) line.findViewById(R.id.txtFilename)).setText(wp.name);
		((TextView) line.findViewById(R.id.txtFirstPoint)).setText(wp.toSummaryString());
		// These list-line fields are hidden on every draw, so recycled rows never show them.
		line.findViewById(R.id.txtPointNum).setVisibility(View.GONE);
		line.findViewById(R.id.txtLastPoint).setVisibility(View.GONE);
		line.findViewById(R.id.pb1).setVisibility(View.GONE);
		((TextView) line.findViewById(R.id.txtSize)).setText(wp.coordGeneration);
		return line;
	}
}
