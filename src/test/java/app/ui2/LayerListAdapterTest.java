/*
 * Checks LayerListAdapter under a Japanese locale. reloadLayers first fills the list from the
 * bundled layer list for that country. Once a list has been saved to osm_layer_source_list.xml in
 * the data path, it loads that file instead. The test edits, saves and reloads a list to confirm
 * that every layer field and the selected and visible flags survive. It then inflates rows to
 * check their texts and the visibility marker, and deletes the saved file so the bundled list
 * applies again.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.audio.FileScanner;
import app.survey.LayerList;
import gpx.LayerSource;
import jp.garmerix.drgps.R;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerListAdapterTest {
    /**
     * Captured at construction so tearDown can restore the default locale that setUp changes.
     */
    private final Locale saved = Locale.getDefault();
    private Context context;

    @Before
    public void setUp() {
        // The locale picks which bundled list is loaded; its count of three is asserted below.
        Locale.setDefault(Locale.JAPAN);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * Wires the adapter's fields by hand, then loads the layers.
     */
    private LayerListAdapter adapter() {
        LayerListAdapter adapter = new LayerListAdapter();
        adapter.layers = new LayerList(1);
        adapter.context = context;
        adapter.inflater = LayoutInflater.from(context);
        adapter.reloadLayers();
        return adapter;
    }

    @Test
    public void savedListIsLoadedBackInsteadOfTheAsset() throws Exception {
        LayerListAdapter adapter = adapter();
        // the bundled list for the locale's country
        assertEquals(3, adapter.getCount());
        assertEquals(1L, adapter.getItemId(0));

        LayerSource added = new LayerSource();
        added.id = 410037815L;
        // The &, < and > characters must be escaped on save and unescaped on load.
        added.name = "Mine & <yours>";
        added.url = "https://tiles.example/";
        added.extension = ".png";
        added.attribution.organization = "Org";
        added.attribution.copyrightUrl = "https://org.example/c";
        added.attribution.investigator = "Surveyor";
        // A minZoom above maxZoom is stored and read back as given.
        added.minZoom = 18;
        added.maxZoom = 5;
        adapter.layers.add(added);
        adapter.layers.get(2).setSelected(true);
        adapter.layers.get(2).setVisible(true);
        adapter.layers.get(0).setVisible(false);
        String path = FileScanner.getDataPath(context) + "osm_layer_source_list.xml";
        adapter.layers.save(path);

        LayerListAdapter reloaded = adapter();
        assertEquals(4, reloaded.getCount());
        LayerSource back = reloaded.layers.get(3);
        assertEquals(410037815L, back.id);
        assertEquals("Mine & <yours>", back.name);
        assertEquals("https://tiles.example/", back.url);
        assertEquals(".png", back.extension);
        assertEquals("Org", back.attribution.organization);
        assertEquals("https://org.example/c", back.attribution.copyrightUrl);
        assertEquals("Surveyor", back.attribution.investigator);
        assertEquals(18, back.minZoom);
        assertEquals(5, back.maxZoom);
        assertTrue(reloaded.layers.get(2).isSelected());
        // The flag bit with value 2 tracks visibility; layer 0 was hidden before saving.
        assertEquals(0, reloaded.layers.get(0).flags & 2);

        // a row shows name, url and organization; the visible layer gets the marker
        View row = reloaded.getView(2, null, new FrameLayout(context));
        assertEquals(reloaded.layers.get(2).name, ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("国土地理院", ((TextView) row.findViewById(R.id.txtCopyright)).getText().toString());
        assertNotNull(row.findViewById(R.id.imgSelected).getBackground());
        // Passes the previous row back as convertView, so showing layer 0 must remove the marker
        // that layer 2 set.
        row = reloaded.getView(0, row, new FrameLayout(context));
        assertNull(row.findViewById(R.id.imgSelected).getBackground());

        reloaded.layers.clearSelection();
        // The flag bit with value 8 tracks selection, which clearSelection drops.
        assertEquals(0, reloaded.layers.get(2).flags & 8);
        new File(path).delete();
    }
}
