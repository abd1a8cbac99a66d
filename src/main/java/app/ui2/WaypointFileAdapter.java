/*
 * Draws one row per FileEntry: the file name, an optional checkbox that reflects the entry's
 * checked flag, a size in KB, and optionally point details. With showPoints on, a row shows the
 * point count and summaries of the first and last points, or a progress bar while points is still
 * null. Rows are recycled, and every child view is looked up again on each getView call.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.audio.FileScanner;
import app.files.FileEntry;
import gpx.WayPointList;
import jp.garmerix.drgps.R;

/**
 * Lists FileEntry items. The show and size flags take effect on the next
 * getView.
 */
public final class WaypointFileAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	public final ArrayList<FileEntry> files;
	public boolean showCheckBox = false;
	public boolean showSize = true;
	public boolean showPoints = false;
	public boolean useRealSize = false;

	public WaypointFileAdapter(Context context, ArrayList<FileEntry> files) {
		super();
		this.files = files;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return this.files.size();
	}

	public final Object getItem(final int position) {
		return position >= 0 && position < this.files.size() ? this.files
				.get(position) : null;
	}

	/**
	 * Every id is 0, so callers must tell rows apart by position.
	 */
	public final long getItemId(final int position) {
		return 0;
	}

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup viewGroup) {
		View lineView = null;

		if (convertView == null) {
			lineView = this.inflater.inflate(R.layout.wp_list_line, null);
		} else {
			lineView = convertView;
		}

		TextView nameTextView = (TextView) lineView
				.findViewById(R.id.txtFilename);
		TextView sizeTextView = (TextView) lineView.findViewById(R.id.txtSize);
		CheckBox checkBox = (CheckBox) lineView.findViewById(R.id.chkLine);
		TextView pointNumTextView = (TextView) lineView
				.findViewById(R.id.txtPointNum);
		TextView firstPointTextView = (TextView) lineView
				.findViewById(R.id.txtFirstPoint);
		TextView lastPointTextView = (TextView) lineView
				.findViewById(R.id.txtLastPoint);
		ProgressBar progressBar = (ProgressBar) lineView
				.findViewById(R.id.pb1);
		// Checkbox visibility is set before the range check, so rows outside the list also follow
		// showCheckBox.
		checkBox.setVisibility(this.showCheckBox ? View.VISIBLE : View.GONE);
		if (position >= 0 && position < this.files.size()) {
			try {
				final File file = this.files.get(position).file;
				final WayPointList points = this.files
						.get(position).points;
				String name = file.getName();
				// With size display off, the name is cut before ".pref", e.g. list1.pref shows as
				// list1.
				if (!this.showSize) {
					name = name.substring(0, name.indexOf(".pref"));
				}
				// showPoints with a non-null list shows the point views; showPoints with a null
				// list shows only the progress bar.
				boolean showPoint = false;
				if (this.showPoints && points != null)
					showPoint = true;
				boolean showProgress = false;
				if (this.showPoints)
					if (points == null)
						showProgress = true;
				pointNumTextView.setVisibility(showPoint ? View.VISIBLE
						: View.GONE);
				firstPointTextView.setVisibility(showPoint ? View.VISIBLE
						: View.GONE);
				lastPointTextView.setVisibility(showPoint ? View.VISIBLE
						: View.GONE);
				progressBar.setVisibility(showProgress ? View.VISIBLE
						: View.GONE);
				nameTextView.setText(name);
				checkBox.setChecked(this.files.get(position).checked);
				if (this.showPoints && showPoint) {
					pointNumTextView.setText(points.size() + "pos");
					// One point fills only the first summary and hides the last line. Zero points
					// hide the last line and leave the first summary's text as it was.
					if (points.size() > 0)
						firstPointTextView.setText(points
								.get(0).toSummaryString());
					if (points.size() > 1)
						lastPointTextView.setText("... " + points
								.get(points.size() - 1).toSummaryString());
					else
						lastPointTextView.setVisibility(View.GONE);
				}
				if (this.showSize) {
					// Sizes round up to whole KB, because a value just under 1 is added before
					// truncating: 1 byte gives 1 KB, 1025 bytes 2 KB, 2048 bytes 2 KB and 0 bytes
					// 0 KB.
					long fileSize = (long) (file.length() / 1024.0 + 0.9998999834060669);
					// useRealSize replaces the file's length on disk with the size stored in the
					// entry.
					if (this.useRealSize)
						fileSize = (long) (this.files.get(position).size / 1024.0 + 0.9998999834060669);
					sizeTextView.setText(NumberFormat
							.getInstance().format(fileSize) + " KB");
					// Files that FileScanner.isBuiltIn accepts by name get gray size text; all
					// others get the fixed color below.
					final int color = FileScanner.isBuiltIn(file.getName()) ? Color.GRAY
							: 0xFF74E1FC;
					sizeTextView.setTextColor(color);
				}
			} catch (Exception ex) {
			}
		} else {
			// Positions outside the list blank the name and size, but the point views and progress
			// bar stay as they were.
			nameTextView.setText("");
			sizeTextView.setText("");
		}
		return lineView;
	}
}
