/*
 * Tests the layer list screen. In the OSM list, a layer is moved up, saved when the screen closes
 * and read back in the new order. In the Google list, a tap closes the screen with one visible
 * layer. A layer added through the menu dialog is still there after reopening. Each reopening
 * builds a new activity from the same intent, so it shows what was written to the data folder.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.audio.FileScanner;
import gpx.LayerSource;

@RunWith(RobolectricTestRunner.class)
public class LayerListActivityTest {
    // OSM list from the bundled asset, select, move up, saved on pause and read back in that order
    @Test
    public void reorderIsSavedAndReadBack() {
        Locale.setDefault(Locale.JAPAN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerListActivity.class).putExtra("isGoogleMap", false);
        ActivityController<LayerListActivity> controller = Robolectric.buildActivity(LayerListActivity.class, intent).setup();
        LayerListActivity activity = controller.get();
        // At least two layers are needed so the second one can be moved up.
        assertTrue(activity.adapter.getCount() >= 2);
        LayerSource second = (LayerSource) activity.adapter.layers.get(1);
        // In the OSM list a tap only selects the layer; the selection decides what the up button
        // moves.
        activity.onItemClick(activity.listView, null, 1, 0);
        assertTrue(second.isSelected());
        activity.onBtnUpClick(null);
        // Moving up takes the selection with it, from index 1 to 0.
        assertEquals(0, activity.selectedIndex);
        assertEquals(second.name, ((LayerSource) activity.adapter.layers.get(0)).name);
        // The whole pause, stop and destroy sequence is run, and the file is checked only after
        // it.
        controller.pause().stop().destroy();
        assertTrue(new File(FileScanner.getDataPath(activity) + "osm_layer_source_list.xml").exists());

        // A new activity with the same intent reads the saved file, not the first activity's
        // memory.
        LayerListActivity again = Robolectric.buildActivity(LayerListActivity.class, intent).setup().get();
        assertEquals(second.name, ((LayerSource) again.adapter.layers.get(0)).name);
    }

    // Google mode: a tap keeps only the picked layer visible and closes the screen
    @Test
    public void googlePickClosesWithOneVisibleLayer() {
        // Built without the isGoogleMap extra, the screen behaves as the Google list, as the
        // checks below expect.
        LayerListActivity activity = Robolectric.buildActivity(LayerListActivity.class).setup().get();
        activity.onItemClick(activity.listView, null, 0, 0);
        assertTrue(activity.isFinishing());
        // Starts at 1 because index 0 is the layer picked; flag bit 2 must be clear on every other
        // layer.
        for (int i = 1; i < activity.adapter.layers.size(); i++) {
            assertEquals(0, ((LayerSource) activity.adapter.layers.get(i)).flags & 2);
        }
    }

    // A layer added from the menu is saved, is there again on reopening, with a usable zoom range
    @Test
    public void addedLayerSurvivesReopening() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerListActivity.class).putExtra("isGoogleMap", false);
        ActivityController<LayerListActivity> controller = Robolectric.buildActivity(LayerListActivity.class, intent).setup();
        // Menu item id 2 opens the dialog for adding a layer.
        controller.get().onOptionsItemSelected(new RoboMenuItem(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText("Survey tiles");
        ((EditText) dialog.findViewById(R.id.edtUrl)).setText("https://tiles.example.test/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the screen is torn down.
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();

        LayerListActivity again = Robolectric.buildActivity(LayerListActivity.class, intent).setup().get();
        // A new layer is expected at the end of the list.
        LayerSource last = (LayerSource) again.adapter.layers.get(again.adapter.layers.size() - 1);
        assertEquals("Survey tiles", last.name);
        assertTrue(last.minZoom < last.maxZoom);
    }
}
