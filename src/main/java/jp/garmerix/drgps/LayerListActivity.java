/*
 * Lists map tile layers for either the Google or the OSM set, chosen by the "isGoogleMap" extra.
 * The layers are held in a LayerListAdapter's LayerList that is loaded from storage. A tap selects
 * a layer, and in Google mode it closes the screen. A long press opens the edit dialog, the menu
 * offers reset, add and delete outside Google mode, and the up and down buttons reorder the list.
 * Each onPause saves the list to a per-mode XML file under FileScanner.getDataPath, and reset
 * deletes that file before reloading.
 */
package jp.garmerix.drgps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.FileScanner;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.app.ActionBar;

import app.coords.LayerAttribution;

import gpx.LayerSource;

import app.survey.LayerList;

import app.ui2.ActionClickListener;
import app.ui2.LayerListAdapter;
import app.ui2.LayerSaveListener;

import java.io.File;

public class LayerListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public ListView listView;
	public LinearLayout layoutUpDown;
	public boolean googleMap = true;
	/**
	 * -1 means nothing is selected; the delete, up and down actions check this index against the
	 * list bounds.
	 */
	public int	selectedIndex = -1;
	public LayerListAdapter adapter;

	@Override
    public final void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layer_list);

	    Intent intent = getIntent();
		// The Google set is used unless the extra is explicitly false.
		googleMap = intent.getBooleanExtra("isGoogleMap",true);


		LayerListAdapter layerAdapter = new LayerListAdapter();
		layerAdapter.layers = new LayerList(1);
		layerAdapter.context = this;
		layerAdapter.useGoogle = googleMap;
		layerAdapter.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layerAdapter.reloadLayers();
		adapter = layerAdapter;

		listView = (ListView)findViewById(R.id.lstLayers);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);

		layoutUpDown = (LinearLayout)findViewById(R.id.lyUpdown);

		TextView txtAttribution = (TextView)findViewById(R.id.textView);
		// The reorder buttons and the attribution text are shown only for the OSM set.
		int visibility = View.GONE;
		if( !googleMap ) {
			visibility = View.VISIBLE;

		}

		layoutUpDown.setVisibility(visibility);
		txtAttribution.setVisibility(visibility);

		ActionBar ab = getSupportActionBar();
		if(ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
		}
    }

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		selectedIndex = position;
		LayerList layers = this.adapter.layers;
		// Selection is cleared before the bounds check, so an out-of-range position leaves no
		// layer selected.
		layers.clearSelection();
		if (position >= 0 && position < layers.size()) {
			layers.get(position).setSelected(true);
			// The layer is made visible unless bit 2 of its flags is set.
			layers.get(position).setVisible(!((layers.get(position).flags & 2) == 2));
			// In Google mode every layer is hidden first and then only the picked one is shown,
			// which overrides the flag check above.
			if (this.adapter.useGoogle) {
				// With Google Maps only the selected layer stays visible
				for (int i = 0; i < layers.size(); i++) {
					layers.get(i).setVisible(false);
				}
				layers.get(position).setVisible(true);
			}
		}
		adapter.notifyDataSetChanged();
		if (googleMap) {
			finish();
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

		// The return value is false, so the long click is not marked as consumed.
		if( adapter.layers.get(position) != null ) {
			showLayerDialog(adapter.layers.get(position));
		}
		return false;
	}


	public final void showLayerDialog(final LayerSource layer) {
		boolean edit = layer != null;
		// Ids from 1 to 99 are read-only. Example: id 5 opens with every field disabled, while id
		// 0 or id 100 stays editable.
		boolean readOnly = (layer != null && layer.id < 100 && layer.id > 0) ;
		View view = LayoutInflater.from(this).inflate(R.layout.new_map_layer_dialog, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
		builder.setTitle((edit)? "Edit Layer" : "New layer");
		builder.setView(view).setCancelable(true);

		final EditText edtName = (EditText)view.findViewById(R.id.edtName);
		final EditText edtUrl = (EditText)view.findViewById(R.id.edtUrl);
		final EditText edtExtension = (EditText)view.findViewById(R.id.edtExtension);
		final EditText edtOrganization = (EditText) view.findViewById(R.id.edtorganization);
		final EditText edtCopyrightUrl = (EditText) view.findViewById(R.id.edtCopyrightUrl);
		final EditText edtInvestigatorName = (EditText) view.findViewById(R.id.edtInvestigatorName);

		if(edit) {

			edtName.setText(layer.name);
			edtUrl.setText(layer.url);
			edtExtension.setText(layer.extension);
			LayerAttribution info = layer.attribution;
			edtOrganization.setText(info.organization);
			edtCopyrightUrl.setText(info.copyrightUrl);
			edtInvestigatorName.setText(info.investigator);



			if(readOnly) {
				edtName.setEnabled(false);
				edtUrl.setEnabled(false);
				edtExtension.setEnabled(false);
				edtOrganization.setEnabled(false);
				edtCopyrightUrl.setEnabled(false);
				edtInvestigatorName.setEnabled(false);
			}
		}
		// A read-only layer's dialog gets only a Cancel button, so it cannot be saved.
		if( !readOnly ) {

			// A null layer means a new layer, and the edit flag tells the save listener which case
			// applies.
			builder.setPositiveButton("OK", new LayerSaveListener(this,layer, edtName,
					edtUrl, edtExtension, edtOrganization, edtCopyrightUrl, edtInvestigatorName,
					edit));
		}
		builder.setNegativeButton("Cancel",null);
		builder.create().show();

	}

    // メニューのLayoutを指定する
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = super.onCreateOptionsMenu(menu);
			// Google mode adds no items of its own.
			if (googleMap)
			return (true);

		menu.add(0, 1, 1001, R.string.reset_pref).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 2, 1001, "Add").setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem itemDel = menu.add(0, 4, 1, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
		itemDel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {
			case 1:
				// Drop the saved layer list and reload the defaults
				try {
					File file = new File(FileScanner.getDataPath(adapter.context)
							+ (adapter.useGoogle ? "google_layer_source_list.xml" : "osm_layer_source_list.xml"));
					if (file.exists()) {
						file.delete();
					}
					adapter.reloadLayers();
					adapter.notifyDataSetChanged();
				}
				catch (Exception e) {

				}

				break;
			case 2:
				showLayerDialog(null);
				break;
			case 4:

				final LayerList layers = adapter.layers;
				// Delete needs a valid selection, and removal goes through a confirmation dialog
				// whose OK button runs ActionClickListener with 0.
				if( layers != null && selectedIndex >= 0 && selectedIndex < layers.size() ) {
					final LayerSource layer = layers.get(selectedIndex);
					AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
					builder.setTitle(getString(R.string.layer_delete_title));
					builder.setMessage(String.format(getString(R.string.layer_delete_message), layer.name));
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new ActionClickListener(this,layers,layer,0 ));
					builder.setNegativeButton("Cancel", null);
					builder.create().show();

				}
				break;
			default:
				if (item.getItemId() == android.R.id.home) {
					onBackPressed();
					return true;
				}
				break;

		}
        // Every item, including unknown ones, is reported as handled.
        return true;
	}


	@Override
	public final void onPause() {
		super.onPause();

		try {
			// The list is saved on every pause to the same per-mode file that reset deletes, and
			// any save error is ignored.
			adapter.layers.save(FileScanner.getDataPath(adapter.context)
					+ (adapter.useGoogle ? "google_layer_source_list.xml" : "osm_layer_source_list.xml"));
		}
		catch (Exception e) {

		}


	}


	public void onBtnUpClick(final View view) {

		LayerList layers = adapter.layers;
		// Index 0 cannot move up. Example: with selectedIndex 2, layers 1 and 2 swap and the
		// selection moves to 1, so it keeps following the same layer.
		if( selectedIndex > 0 && selectedIndex < layers.size()) {
			LayerSource layer1 = layers.get(selectedIndex);
			LayerSource layer2 = layers.get(selectedIndex-1);

			layers.set(selectedIndex-1,layer1);
			layers.set(selectedIndex,layer2);

			selectedIndex--;
			adapter.notifyDataSetChanged();
		}
	}

	public void onBtnDownClick(final View view) {

		LayerList layers = adapter.layers;
		// The last index cannot move down, and the selection follows the moved layer to index + 1.
		if( layers != null && selectedIndex >= 0 && selectedIndex < layers.size() - 1) {

			LayerSource layer1 = layers.get(selectedIndex);
			LayerSource layer2 = layers.get(selectedIndex+1);

			layers.set(selectedIndex+1,layer1);
			layers.set(selectedIndex,layer2);

			selectedIndex++;
			adapter.notifyDataSetChanged();
		}

	}
}
