/*
 * Supplies one row per LayerSource: its name, URL and attribution organization. A dark gray
 * background marks FLAG_SELECTED, and a green circle marks FLAG_VISIBLE. reloadLayers refills the
 * shared LayerList from a file in the layer directory if there is one, and otherwise from a
 * bundled asset. The fields are set from outside; inflater, layers and context must be assigned
 * before the list is drawn.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import app.audio.FileScanner;
import androidx.core.content.res.ResourcesCompat;

import app.survey.LayerList;
import gpx.LayerSource;
import jp.garmerix.drgps.R;

public final class LayerListAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public LayerList layers;
	public Context context;
	public TextView nameView;
	public TextView urlView;
	public TextView copyrightView;
	public LinearLayout lineLayout;
	public Drawable defaultBackground;
	public ImageView selectedIcon;
	public boolean useGoogle;

	public final int getCount() {
		return this.layers.size();
	}

	public final Object getItem(final int position) {
		return position >= 0 && position < this.layers.size() ? this.layers
				.get(position) : null;
	}

	/**
	 * Returns the LayerSource id rather than the position, so AdapterView id callbacks receive
	 * layer ids; positions outside the list give -1.
	 */
	public final long getItemId(final int position) {
		return position >= 0 && position < this.layers.size() ? this.layers
				.get(position).id : -1L;
	}

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup parent) {
		View lineView = convertView;
		// defaultBackground is captured only when a row is inflated. It is shared by all rows to
		// undo the selected highlight on recycled views.
		if (convertView == null) {
			lineView = this.inflater.inflate(R.layout.layer_list_line, null);
			this.lineLayout = (LinearLayout) lineView
					.findViewById(R.id.lyLayerLine);
			this.defaultBackground = this.lineLayout.getBackground();
		}
		// These view fields are overwritten on every call and only ever hold the row bound most
		// recently.
		this.nameView = (TextView) lineView.findViewById(R.id.txtName);
		this.urlView = (TextView) lineView.findViewById(R.id.txtUrl);
		this.copyrightView = (TextView) lineView
				.findViewById(R.id.txtCopyright);
		this.lineLayout = (LinearLayout) lineView
				.findViewById(R.id.lyLayerLine);
		this.selectedIcon = (ImageView) lineView.findViewById(R.id.imgSelected);
		if (position >= 0 && position < this.layers.size()) {
			final LayerSource layer = this.layers.get(position);
			this.nameView.setText(layer.name);
			this.urlView.setText(layer.url);
			this.copyrightView.setText(layer.attribution.organization);
			// Each flag check also sets the opposite state, because a recycled row may still show
			// the previous layer's look.
			if ((layer.flags & LayerSource.FLAG_SELECTED) == LayerSource.FLAG_SELECTED) {
				this.lineLayout
						.setBackgroundColor(Color.DKGRAY);
			} else {
				this.lineLayout.setBackground(this.defaultBackground);
			}
			if ((layer.flags & LayerSource.FLAG_VISIBLE) == LayerSource.FLAG_VISIBLE) {
				this.selectedIcon.setBackground(ResourcesCompat.getDrawable(this.context
						.getResources(), R.drawable.green_circle, null));
			} else {
				this.selectedIcon.setBackground(null);
			}
		} else {
			this.nameView.setText("");
			this.urlView.setText("");
			this.copyrightView.setText("");
			this.selectedIcon.setBackground(null);
			this.lineLayout.setBackground(this.defaultBackground);
		}
		return lineView;
	}

	public final void reloadLayers() {
		final LayerList layers = this.layers;
		layers.clear();
		// The asset name includes the default locale's country code, e.g. JP gives
		// osm_layer_source_list_JP.xml, and an empty country gives osm_layer_source_list_.xml.
		final String countryAsset = String.format(
				"osm_layer_source_list_%s.xml", Locale.getDefault().getCountry());
		Context context = this.context;
		// The directory string is joined directly to the file name, so getLayerDir must return a
		// path that ends in a separator.
		File file = new File(FileScanner.getLayerDir(context)
				+ (this.useGoogle ? "google_layer_source_list.xml"
						: "osm_layer_source_list.xml"));
		try {
			// A file in the layer directory takes priority over the assets. The Google list has a
			// single asset, with no per-country version.
			if (file.exists()) {
				layers.clear();
				layers.loadFile(file.getPath());
			} else {
				layers.loadAsset(context,
						this.useGoogle ? "google_layer_source_list.xml"
								: countryAsset);
			}
		} catch (Exception ex) {
			// A load error is shown as a toast, and the list keeps whatever was loaded before the
			// error. notifyDataSetChanged is not called here.
			Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
