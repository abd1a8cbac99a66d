/*
 * Shows the waypoints of one GPX file in a list, lets the user add, edit, delete and datum-convert
 * them, and edits the survey header shown above the list. onCreate loads the file named by the
 * "filename" extra into the WayPointList that backs the list adapter, the header view and the
 * action-mode handlers. Edits set the modified flag, and saveFile writes the list back on each
 * pause and before every export. Checking rows starts a multi-choice action mode: the first
 * checked row is an anchor, and each further check appends a bearing, distance, height and
 * north/east row to a second list. In base-select mode a tapped point is handed back to the caller
 * instead of being edited.
 */
package jp.garmerix.drgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.inspect.receiver.RefSpinnerListener;

import app.geo.WayPointDialog;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.Converter;

import app.geo.AntennaBottomWatcher;
import app.geo.AntennaConstWatcher;
import app.geo.AntennaHeightUpdater;
import app.geo.CoordinateInputFilter;
import ui.FileNameFilter;
import app.geo.SpinnerSelectionListener;
import app.geo.SurveySettingsListener;
import app.geo.WayPointNaming;

import app.coord.CoordinateConverter;

import androidx.core.internal.view.SupportMenu;
import androidx.core.view.MenuCompat;

import app.gnss.BaseStation;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import app.ui2.WayPointAdapter;

import app.survey.GeoConfig;
import app.survey.GeoProjection;
import app.survey.SemidynamicShift;
import app.survey.GridZone;
import app.survey.ResourceHelper;
import app.survey.SurveySettings;

import app.loader.GpxExporter;

import gpx.GpxWaypoint;
import gpx.WayPointList;

/**
 * Acts as its own listener for the list's multi-choice mode, for row taps and for the add button,
 * so all of these handlers share the fields below.
 */
public class WayPointEditActivity extends AppCompatActivity
        implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * The one list shown by waypointAdapter and read by the header, the action-mode handlers and
     * saveFile. It is final, so loading and deleting change its contents and the adapter keeps
     * seeing the same object.
     */
    public final WayPointList waypoints;
    public ListView listView;
    public FloatingActionButton addButton;
    public WayPointAdapter waypointAdapter;

    public final CoordinateConverter converter;
    public String filePath;

    /**
     * Rows for the compare panel, each a six-string array of title, bearing, distance, height
     * difference, north and east. Rows are appended in onItemCheckedStateChanged and cleared when
     * a new action mode starts.
     */
    public final ArrayList<String[]> computeRows;
    public LinearLayout computeLayout;
    public WayPointAdapter computeAdapter;

    public View headerView;
    /**
     * -1 until a point dialog opens, -2 when the add button opened it, otherwise the index in
     * waypoints of the point being edited.
     */
    public int selectedIndex;
    public MenuItem editMenuItem;
    public MenuItem jgd2011MenuItem;
    public MenuItem currentMenuItem;

    /**
     * Number of header views in front of the first waypoint row. List positions minus this value
     * give indexes into waypoints, so the header maps to -1.
     */
    public int headerCount;
    /**
     * Set by conversions and deletions. saveFile writes only while it is true and clears it only
     * after a successful write.
     */
    public boolean modified;
    public boolean baseSelectMode;
    /**
     * Taken from the launching intent and used once by onResume to jump to the last point, then
     * reset.
     */
    public boolean scrollToEnd;

    public String baseName;
    /**
     * Index of the first point checked in the current action mode; -1 while none is checked.
     * Compare rows always measure from this point.
     */
    public int anchorIndex;

    public WayPointEditActivity() {
        super();
        this.converter = new CoordinateConverter(10);
        this.selectedIndex = -1;
        this.headerCount = 0;
        this.modified = false;
        this.baseName = "";
        this.anchorIndex = -1;
        this.scrollToEnd = false;
        this.baseSelectMode = false;
        this.waypoints = new WayPointList();
        this.computeRows = new ArrayList<String[]>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_way_point_edit);

        this.addButton = (FloatingActionButton)findViewById(R.id.fab);
        this.addButton.setOnClickListener(this);
        this.registerForContextMenu((LinearLayout)findViewById(R.id.lyValueType));

        this.listView = (ListView) findViewById(R.id.listView);
        // Footer and header are both added before setAdapter below. Only the header comes before
        // the waypoint rows, so headerCount is 1 and the footer sits at position size+1.
        View footer = getLayoutInflater().inflate(R.layout.listview_null_footer, null);
        this.listView.addFooterView(footer);
        this.headerCount = 1;

        this.headerView = getLayoutInflater().inflate(R.layout.listview_wp_header, null);
        this.listView.addHeaderView(this.headerView);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setMultiChoiceModeListener(this);
        this.listView.setOnItemClickListener(this);

        // Loaded here because onClick reads its coordinateType and zone when the add button opens
        // the point dialog.
        this.converter.geoConfig.load(this);

        Intent intent = getIntent();
        // A file that is there but cannot be read is reported and the screen closed, so that no
        // later save writes the empty list over its points. A missing file starts empty.
        if(intent.hasExtra("filename")) {
            try {
                this.filePath = intent.getStringExtra("filename");
                // A false return means the file exists but could not be parsed. It becomes an
                // exception so that the catch below shows the file name and closes the screen.
                if (!this.waypoints.load(this.filePath, false)) {
                    throw new Exception(new File(this.filePath).getName() + "\nThe file cannot be read.");
                }

                File file = new File(this.filePath);
                getSupportActionBar().setTitle(file.getName());
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        if(intent.hasExtra("scrollToEnd")) {
            this.scrollToEnd = intent.getBooleanExtra("scrollToEnd", false);
        }
        if(intent.hasExtra("mode")) {
            // Only mode 1003 is recognised; it turns on base-select mode, where tapping a row
            // returns that point to the caller.
            switch(intent.getIntExtra("mode", 0)) {
                case 1003:
                    this.baseSelectMode = true;
                    break;
            }
        }
        if(this.baseSelectMode==true) {
            getSupportActionBar().setTitle(getString(R.string.pref_select_base_point_title));
        }
        // The adapter wraps the same waypoints list, so a notifyDataSetChanged after any change to
        // the list redraws it.
        this.waypointAdapter = new WayPointAdapter(this, this.waypoints);
        this.listView.setAdapter(this.waypointAdapter);

        this.computeLayout = (LinearLayout)findViewById(R.id.lyCompute);
        ListView lstCompute = (ListView)findViewById(R.id.lstCompute);
        this.computeAdapter = new WayPointAdapter(this, this.computeRows);
        lstCompute.setAdapter(this.computeAdapter);
        this.computeLayout.setVisibility(View.GONE);

        // Restores the compare-panel mode saved in onStop. It defaults to true (angle and
        // distance) on first use.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        this.computeAdapter.modeFlag = sp.getBoolean("valueTypeAngle", true);
        this.computeAdapter.notifyDataSetChanged();
        this.updateTitles(this.computeAdapter.modeFlag);

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs after the file is loaded, so the header reflects the settings read from it and
        // stays collapsed when headerFilled is false.
        this.fillHeader(this.headerView);
    }

    @Override
    public void onClick(View view) {
        if(view == this.addButton) {
            // -2 marks the dialog as adding a new point rather than editing an existing index.
            this.selectedIndex = -2;
            WayPointDialog dialog = new WayPointDialog();
            String name = "";
            if(this.waypoints.size()>0){
                GpxWaypoint last = this.waypoints.get( this.waypoints.size()-1 );
                name = last.name;
                int id = WayPointNaming.trailingNumber(name);
                if(id>-1){
                  WayPointNaming.bump(name);
                  name = Integer.toString(1 + id);
                }
            }
            GeoConfig geo = this.converter.geoConfig;
            // For coordinateType 3 the value passed is zone + 2, so zone 9 gives 11. Any other
            // type is passed unchanged, so type 2 gives 2. Edit dialogs later build the same value
            // from the point's own fields.
            int zone = (geo.coordinateType == 3) ? geo.getZone() + geo.coordinateType - 1 : geo.coordinateType;
            dialog.show(this, null, zone);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Ids 0 and 1 come from onCreateContextMenu. Any other id leaves the mode as it was, and
        // the titles are refreshed in every case.
        switch(item.getItemId()) {
            case 0:
                this.computeAdapter.modeFlag = true;
                this.computeAdapter.notifyDataSetChanged();
                break;
            case 1:
                this.computeAdapter.modeFlag = false;
                this.computeAdapter.notifyDataSetChanged();
                break;
        }
        this.updateTitles(this.computeAdapter.modeFlag);
        this.computeAdapter.notifyDataSetChanged();
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Registered on the lyValueType layout in onCreate. The check marks show which of the two
        // compare modes is active.
        menu.add(0, 0, 1, "Angle Dist Up").setChecked(this.computeAdapter.modeFlag);
        menu.add(0, 1, 1, "North East Up").setChecked(!this.computeAdapter.modeFlag);
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Reports the menu as updated only while at least one waypoint is flagged as selected.
        return (0<this.countChecked());
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch(item.getItemId()) {
            // Opening the coordinate-change submenu (id 20) enables each conversion only when some
            // selected point can use it. A generation containing "JGD" enables the to-current
            // item, and any other generation enables the to-JGD2011 item, so a mixed selection
            // enables both.
            case 20:
            case 30:
                boolean jgd2011 = false; boolean currentJgd = false;
                for(int i=0; i < this.waypoints.size(); i++ ) {
                    if (this.waypoints.get(i).isSelected() == true) {
                        if(this.waypoints.get(i).coordGeneration.indexOf("JGD")>=0)      currentJgd = true;
                        else jgd2011    = true;
                    }
                }
                this.jgd2011MenuItem.setEnabled(jgd2011);
                this.currentMenuItem.setEnabled(currentJgd);
                break;
            case 3:
            case 4:
                // Id 4 converts selected points to JGD2011 and id 3 converts them to the current
                // generation. Each point is handled on its own, so a failed lookup skips only that
                // point and leaves it unchanged.
                for(int i=0; i < this.waypoints.size(); i++ ) {
                    GpxWaypoint wp = this.waypoints.get(i);
                    // Points already in the target generation are skipped: for id 4, any point
                    // whose generation contains "JGD2011_R"; for id 3, any point whose generation
                    // contains "The current".
                    if (wp.isSelected() == true &&
                            (item.getItemId()==4 && wp.coordGeneration.indexOf("JGD2011_R")==-1
                          || item.getItemId()==3 && wp.coordGeneration.indexOf("The current")==-1)) {
                        boolean toJgd2011 = (item.getItemId()==4) ? true : false;
                        double newLat = 0.0; double newLon = 0.0; double newElevation = 0.0;

                        ResourceHelper res = ResourceHelper.create(this);
                        if (res != null) {
                            SemidynamicShift shift = new SemidynamicShift();
                            // Only for a conversion to current of a point whose generation is
                            // exactly "JGD2011_B" is the shift looked up at the base station's
                            // geodetic position. A point without a base station, or one whose
                            // lookup fails, is skipped with a toast.
                            if (item.getItemId()==3 && wp.coordGeneration.equals("JGD2011_B")) {
                                // 基準点の有効位置セット
                                if (wp.baseStation != null) {
                                    // 基準局の有効位置
                                    double lat = wp.baseStation.geodetic[0];
                                    double lon = wp.baseStation.geodetic[1];
                                    if (res.computeShift(lat, lon, wp.time.getTime(), shift) == false) {
                                        Toast.makeText(this, "Can not convert base station position"
                                                            , Toast.LENGTH_LONG).show();
                                        continue;
                                    }
                                }
                                else {
                                    Toast.makeText(this, "Can not convert base station position"
                                                            , Toast.LENGTH_LONG).show();
                                    continue;
                                }
                            }
                            else {
                                // Every other point looks the shift up at its own latitude,
                                // longitude and time.
                                if (res.computeShift(wp.latitude, wp.longitude, wp.time.getTime(), shift) == false) {
                                    Toast.makeText(this, "Can not find semi dynamic parameter"
                                            , Toast.LENGTH_LONG).show();
                                    continue;
                                }
                            }
                            // Worked example: a shift.latitude of 36000 gives 36000 / 100000 /
                            // 3600 = 0.0001 degree, which is subtracted going to JGD2011 and added
                            // going to current. Height is divided by 100000 only, so 5000 gives
                            // 0.05.
                            if (toJgd2011) {
                                newLat = wp.latitude  - (shift.latitude / 100000.0 / 3600.0);
                                newLon = wp.longitude - (shift.longitude / 100000.0 / 3600.0);
                                newElevation = wp.elevation - (shift.height / 100000.0);
                            } else {
                                newLat = wp.latitude  + (shift.latitude / 100000.0 / 3600.0);
                                newLon = wp.longitude + (shift.longitude / 100000.0 / 3600.0);
                                newElevation = wp.elevation + (shift.height / 100000.0);
                            }
                            // Projected coordinates are rebuilt from the new latitude and
                            // longitude. Type 2 uses GridZone and stores a name such as zone 54
                            // with band letter s formatted by %C as "54S". Any other type uses
                            // plane coordinates in the point's own zone.
                            if(wp.coordTransformType == 2) {
                                GridZone grid = new GridZone();
                                grid.compute(newLat, newLon);
                                wp.transformedX = grid.easting;
                                wp.transformedY = grid.northing;
                                wp.coordTransformName = String.format("%d%C", grid.zoneNumber, grid.bandLetter);
                            } else {
                                double[] plane = GeoProjection.toPlaneCoordinates(newLat, newLon, wp.zone);
                                wp.transformedX = plane[0];
                                wp.transformedY = plane[1];
                            }
                            wp.latitude  = newLat; // 新たに座標をセット
                            wp.longitude = newLon;
                            wp.elevation = newElevation;
                            wp.coordGeneration = (toJgd2011) ? "JGD2011_R" : "The current";
                        }
                        else {
                            // Without a parameter file nothing can be converted: say so once
                            Toast.makeText(this, R.string.wp_error_semidayna, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                // The flag is set whenever this branch runs, even if every point was skipped, so
                // the next pause rewrites the file.
                this.modified = true;
                this.waypointAdapter.notifyDataSetChanged();
                actionMode.finish();
                break;

            case 2:
                // Only the first selected point is edited. The edit item is visible only when
                // exactly one point is checked. The zone value is built as in onClick, but from
                // the point's coordTransformType and zone.
                for(int i=0; i < this.waypoints.size(); i++ ) {
                    if (this.waypoints.get(i).isSelected() == true) {
                        this.selectedIndex = i;
                        WayPointDialog dialog = new WayPointDialog();
                        GpxWaypoint point = this.waypoints.get(i);
                        int zone = (point.coordTransformType == 3) ? point.zone + point.coordTransformType - 1 : point.coordTransformType;
                        dialog.show(this, this.waypoints.get(i), zone);
                        break;
                    }
                }
                actionMode.finish();
                break;
            case 1:
                // Names are listed from last to first for the confirmation text. Nothing is
                // removed until the user confirms.
                String messages = "Waypoint\n";
                for (int i = this.waypoints.size() - 1; 0 <= i; i--) {
                    if (this.waypoints.get(i).isSelected() == true) {
                        messages = messages + this.waypoints.get(i).name + " ";
                    }
                }
                Converter.showConfirm(this, messages,
                        (dialog, which) -> {
                            // Removal walks backwards so that removing index ii does not shift the
                            // points still to be visited.
                            for (int ii = this.waypoints.size() - 1; 0 <= ii; ii--) {
                                if (this.waypoints.get(ii).isSelected() == true) {
                                    this.waypoints.remove(ii);
                                }
                            }
                            this.modified = true;
                            this.waypointAdapter.notifyDataSetChanged();
                            actionMode.finish();
                        }, null);
                break;
        }
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The add button is hidden while rows are being checked. Adapter modeFlag is switched here
        // and reset in onDestroyActionMode.
        this.addButton.setVisibility(View.INVISIBLE);
        this.waypointAdapter.modeFlag = true;
        // Ids here drive onActionItemClicked: 1 delete, 2 edit, 20 the coordinate submenu, 4 to
        // JGD2011, 3 to current. The two conversion items are kept in fields so that opening the
        // submenu can enable them.
        MenuItem menuItem = menu.add(10, 1, 1, R.string.delete);
        menuItem.setIcon(android.R.drawable.ic_menu_delete);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        this.editMenuItem = menu.add(10, 2, 1, R.string.edit);
        this.editMenuItem.setIcon(android.R.drawable.ic_menu_edit);
        this.editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu subMenu = menu.addSubMenu(Menu.FIRST, 20, 20, R.string.wp_coord_change);
        MenuItem item  = subMenu.getItem();
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        this.jgd2011MenuItem = subMenu.add(Menu.FIRST, 4, 3, R.string.wp_coord_to_jgd2011);
        this.currentMenuItem = subMenu.add(Menu.FIRST, 3, 4, R.string.wp_coord_to_current);

        // Each action mode starts with an empty compare list. The panel itself stays hidden until
        // a second point is checked.
        this.computeRows.clear();
        this.computeAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        this.addButton.setVisibility(View.VISIBLE);
        this.waypointAdapter.modeFlag = false;
        // Selection lives in the points' own flags, which countChecked and every action read, so
        // the flags must be cleared here or the next action mode would start with stale
        // selections.
        for(int i=0; i < this.waypoints.size(); i++ ) {
            this.waypoints.get(i).setSelected(false);
        }
        this.computeLayout.setVisibility(View.GONE);
        // Resetting the anchor makes the first row checked in the next action mode the new
        // reference point.
        this.anchorIndex = -1;
    }

    @Override
    public final void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // Header taps give -1 and the footer gives waypoints.size(); only 0 to size-1 are real
        // points.
        int indexPos = position - this.headerCount;
        // Only the first check after a reset sets the anchor. Unchecking the anchor later does not
        // move it.
        if(this.anchorIndex==-1 && checked==true && indexPos < this.waypoints.size()) {
            this.anchorIndex = indexPos;
        }
        // A check on the header or the footer ends the action mode.
        if (0 <= indexPos && indexPos < this.waypoints.size()) {
            this.waypoints.get(indexPos).setSelected(checked);
            // The edit item is visible only when exactly one point is checked, matching the single
            // point that case 2 edits.
            this.editMenuItem.setVisible(1 == this.countChecked());

            // Each check after the first appends a row comparing the anchor with the newly checked
            // point. Unchecking never removes rows; they are cleared only when the next action
            // mode starts.
            if(checked==true && 1 < this.countChecked() && 0<=this.anchorIndex && this.anchorIndex < this.waypoints.size()) {
                this.computeLayout.setVisibility(View.VISIBLE);
                GpxWaypoint wp1 = this.waypoints.get(this.anchorIndex);
                GpxWaypoint wp2 = this.waypoints.get(indexPos);

                boolean sameGeneration = true;
                if(wp1.coordGeneration.equals(wp2.coordGeneration)==false) sameGeneration = false;

                float[] results = new float[2];
                // distanceBetween fills results[0] with the distance in metres and results[1] with
                // the initial bearing in degrees from the anchor, in the range -180 to 180.
                Location.distanceBetween(
                        wp1.latitude,
                        wp1.longitude,
                        wp2.latitude,
                        wp2.longitude,
                        results);
                // Negative bearings are moved into 0 to 360, so -90 becomes 270.
                results[1] = (results[1] < 0.0F) ? 360.0F + results[1] : results[1];
                String title = String.format("%s-%s", wp1.name, wp2.name);
                String angle = String.format("%.2f°", results[1]);
                String tape = String.format("%.3f", results[0]);
                // The height difference is the second point minus the anchor, so a positive value
                // means the second point is higher.
                String updw = String.format("%.3f", wp2.getCorrectedHeight() - wp1.getCorrectedHeight());
                // 南北距離
                Location.distanceBetween(
                        wp1.latitude,
                        wp1.longitude,
                        wp2.latitude,
                        wp1.longitude,
                        results);
                // The north value is measured along the anchor's longitude and is negative when
                // the second point is further south. A second point 0.001 degree south gives about
                // -111.
                String north = String.format("%.3f", (wp2.latitude >= wp1.latitude) ? results[0] : -results[0]);
                // 東西距離
                Location.distanceBetween(
                        wp1.latitude,
                        wp1.longitude,
                        wp1.latitude,
                        wp2.longitude,
                        results);
                // The east value is measured along the anchor's latitude and is negative when the
                // second point is further west.
                String east = String.format("%.3f", (wp2.longitude >= wp1.longitude) ? results[0] : -results[0]);
                this.computeRows.add(new String[]{
                        title, angle, tape, updw, north, east
                });
                this.computeAdapter.notifyDataSetChanged();

                // Shown after the row is added, because points of different coordinate generations
                // are still compared.
                if(sameGeneration==false) Toast.makeText(this, R.string.wp_comare_warning, Toast.LENGTH_SHORT).show();
            }
            this.waypointAdapter.notifyDataSetChanged();
        } else {
            actionMode.finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are turned on through SupportMenu when the menu is one; otherwise
        // MenuCompat is used on API 28 and above.
        if( (menu instanceof SupportMenu) ) {
            ((SupportMenu)menu).setGroupDividerEnabled(true);
        }
        else if (Build.VERSION.SDK_INT >= 28) {
            MenuCompat.setGroupDividerEnabled(menu, true);
        }

        // Ids 9 and 10 open the exported HTML, and ids 42 and 43 share it. The syubo items pass
        // false to GpxExporter and the kibo items pass true.
        SubMenu subShow = menu.addSubMenu(Menu.FIRST, 40, 1, R.string.menu_show);
        subShow.add(Menu.FIRST, 9, 1, R.string.syubo ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        subShow.add(Menu.FIRST,10, 2, R.string.kibo  ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        SubMenu subShare = menu.addSubMenu(Menu.FIRST, 40 , 1, R.string.share);
        MenuItem shareSyubo = subShare.add(Menu.FIRST, 42, 1, R.string.syubo );
        shareSyubo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        shareSyubo.setIcon(android.R.drawable.ic_menu_share);
        MenuItem shareKibo = subShare.add(Menu.FIRST, 43, 2, R.string.kibo );
        shareKibo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        shareKibo.setIcon(android.R.drawable.ic_menu_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each export item saves first so that the exporter reads the file with the current edits.
        // A failure whose message is null shows nothing. The method returns true for every id,
        // including unhandled ones.
        int id = menuItem.getItemId();

        if (id == 9) {
            try {
                this.saveFile();
                GpxExporter exporter = new GpxExporter(this, false);
                this.openFile(exporter);
            } catch (Exception e) {
                if(e.getMessage()!=null){
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if (id == 10) {
            try {
                this.saveFile();
                GpxExporter exporter = new GpxExporter(this, true);
                this.openFile(exporter);
            } catch (Exception e) {
                if(e.getMessage()!=null){
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if (id == 42) {
            try {
                this.saveFile();
                GpxExporter exporter = new GpxExporter(this, false);
                this.shareFile(exporter);
            } catch (Exception e) {
                if(e.getMessage()!=null){
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if (id == 43) {
            try {
                this.saveFile();
                GpxExporter exporter = new GpxExporter(this, true);
                this.shareFile(exporter);
            } catch (Exception e) {
                if(e.getMessage()!=null){
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        else if(android.R.id.home==id) {
            try{
                this.onBackPressed();
            }catch(Exception ex){
                if(ex.getMessage()!=null){
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The header offset is added so that the last waypoint row is shown, not the row before
        // it.
        if(this.scrollToEnd==true && 0 < this.waypoints.size()) {
            this.listView.setSelectionFromTop(this.waypoints.size()-1 + this.headerCount, 0);
        }
        this.scrollToEnd = false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Every time the screen leaves the foreground, pending edits are written through saveFile.
        this.saveFile();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stores the compare mode that onCreate reads back. commit writes it synchronously before
        // onStop returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("valueTypeAngle", this.computeAdapter.modeFlag);
        editor.commit();
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // A header tap gives -1 and opens the survey header dialog. Any other in-range position
        // opens or returns that point.
        int indexPos = position - this.headerCount;

        if (indexPos == -1) {
            // Preferences are copied into the settings only the first time. After headerFilled is
            // set, later header taps reuse the stored settings and don't read preferences again.
            if (this.waypoints.getSettings().headerFilled == false) {
                // The first fill copies survey defaults from preferences into the settings held by
                // the waypoint list.
                SurveySettings ss = this.waypoints.getSettings();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());

                // ファイル名からセッションを読み取る
                String fileName = Converter.baseName(this.filePath);
                // A base name of 11 or more characters has its first 10 parsed as a date. If that
                // works, the session becomes the day of the year plus "-", so 1 February gives
                // "32-"; otherwise it becomes the whole base name. Shorter names leave the session
                // as it was.
                if(fileName.length()>=11) {
                    Calendar base = Converter.parseDate(fileName.substring(0, 10));
                    ss.session = (base != null) ? Integer.toString(base.get(Calendar.DAY_OF_YEAR)) + "-" : fileName;
                    ss.dirtyFlag = true;
                }
                ss.surveyType = sp.getString("SURVEY_RTK_TYPE", "RTK");
                ss.receiverModel = sp.getString("SURVEY_RTK_ANALYSISMODE", "");
                ss.startPointNumber = sp.getInt("SURVEY_RTK_STARTNUMBER", 300);

                ss.rcvName = sp.getString("SURVEY_ROVER_RECEIVER_NAME", "DG-PRO1RWS");
                ss.rcvSerial = sp.getString("SURVEY_ROVER_RECEIVER_NUM", "");
                ss.antType = sp.getString("SURVEY_ROVER_ANTENNA", "");

                ss.refPosNum = sp.getString("SURVEY_REF_POSNUM", "");
                ss.refPosName = sp.getString("SURVEY_REF_POSNAME", "");

                ss.refRecvNum = sp.getString("SURVEY_REF_RECEIVER_NUM", "");
                ss.refRecvName = sp.getString("SURVEY_REF_RECEIVER_NAME", "");
                ss.refAntNum = sp.getString("SURVEY_REF_ANTENNA", "");
                ss.refInterval = sp.getFloat("SURVEY_REF_DATA_INTEVAL", 1.0F);
                ss.refMinElevation = (short)sp.getInt("SURVEY_REF_MIN_ELE", 15);

                ss.applyDefaults();

                ss.headerFilled = true;
            }

            SurveySettings ss = this.waypoints.getSettings();
            // The current session is copied on every header tap, whether or not the fill above
            // ran.
            this.baseName = ss.session;

            AntennaHeightUpdater heightUpdater = new AntennaHeightUpdater();
            // The dialog does not exist yet; it is stored after create below and then shown
            // through this field.
            heightUpdater.dialog = null;

            // 基準局座標の比較
            boolean rtkStatus = true;

            // rtkStatus stays true when there are no points, when the first point has no base
            // station, or when any of its ECEF components is zero; otherwise it is the negation of
            // isSameBase. When true, the survey-type spinner is forced to entry 2 and disabled.
            if (this.waypoints.size() != 0) {
                BaseStation baseStation = this.waypoints.get(0).baseStation;
                if(baseStation!=null) {
                    if (baseStation.ecef[0] != 0 && baseStation.ecef[1] != 0 && baseStation.ecef[2] != 0)
                        rtkStatus = !(this.waypoints.isSameBase(baseStation));
                }
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            final View layout = inflater.inflate(R.layout.wp_document_dialog, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, 0);
            alertDialogBuilder.setCancelable(true);
            LinearLayout lyBase = (LinearLayout) layout.findViewById(R.id.lyBase);

            EditText worker = (EditText) layout.findViewById(R.id.edtWorkerName);
            EditText session = (EditText) layout.findViewById(R.id.edtSessionName);
            Spinner rtkType = (Spinner) layout.findViewById(R.id.spnRtkType);

            EditText receiverName = (EditText) layout.findViewById(R.id.edtRoverReceiverName);
            EditText receiverNum = (EditText) layout.findViewById(R.id.edtRoverReceiver);
            EditText antenna = (EditText) layout.findViewById(R.id.edtRoverAntenna);

            EditText refPosNum = (EditText) layout.findViewById(R.id.edtRefPosNumber);
            EditText refPosName = (EditText) layout.findViewById(R.id.edtRefPosName);

            EditText refReceiverName = (EditText) layout.findViewById(R.id.edtReceiverName);
            EditText refReceiverNum = (EditText) layout.findViewById(R.id.edtReceiver);
            EditText refAntennaNum = (EditText) layout.findViewById(R.id.edtAntenna);
            EditText refInterval = (EditText) layout.findViewById(R.id.edtInterval);
            EditText refMinElevation = (EditText) layout.findViewById(R.id.edtMinEle);

            heightUpdater.spinner = (Spinner) layout.findViewById(R.id.spnAntennaName);
            EditText antennaConst = (EditText) layout.findViewById(R.id.antennaConst);
            EditText antennaBottom = (EditText) layout.findViewById(R.id.antennaBottom);
            TextView antennaHeight = (TextView) layout.findViewById(R.id.edtAntennaHeight);

            // The same coordinate input filter limits what can be typed into both antenna fields.
            InputFilter[] filters = new InputFilter[]{new CoordinateInputFilter()};
            antennaConst.setFilters(filters);
            antennaBottom.setFilters(filters);

            // Each watcher is given both antenna fields and the height view, so editing either
            // value refreshes the displayed total through heightUpdater.
            antennaBottom.addTextChangedListener(new AntennaBottomWatcher(heightUpdater, antennaConst, antennaHeight));
            antennaConst.addTextChangedListener(new AntennaConstWatcher(heightUpdater, antennaBottom, antennaConst, antennaHeight));
            ArrayAdapter antennaAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item);

            String[] antennaNames = this.getResources().getStringArray(R.array.allAntenna);
            antennaAdapter.clear();
            antennaAdapter.addAll((Object[]) antennaNames);
            heightUpdater.spinner.setAdapter(antennaAdapter);

            SpinnerSelectionListener antennaListener = new SpinnerSelectionListener(heightUpdater, this, layout, 2);
            heightUpdater.spinner.setOnItemSelectedListener(antennaListener);

            antennaBottom.setText(Double.toString(ss.refAntBottom));
            antennaConst.setText(Double.toString(ss.refAntConst));
            // Defaults to the last entry when the stored antenna name is not in the array.
            int roverAntIndex = antennaNames.length - 1;
            String antennaStr = ss.refAntName;
            for (int i = 0; i < antennaNames.length; i++) {
                if (antennaNames[i].equals(antennaStr)) {
                    roverAntIndex = i;
                    break;
                }
            }
            heightUpdater.spinner.setSelection(roverAntIndex);
            // UI更新

            ArrayAdapter rtkAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
            LinearLayout lyRefAntenna = (LinearLayout) layout.findViewById(R.id.lyRefAntenna);

            // Name入り口フィルター
            InputFilter filter = new FileNameFilter(1);
            // The session name passes FileNameFilter(1) and is capped at 25 characters.
            session.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(25)});

            String[] rtkTypes = this.getResources().getStringArray(R.array.rtkType);
            rtkAdapter.addAll((Object[]) rtkTypes);
            rtkAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            rtkType.setAdapter(rtkAdapter);

            // A defaultMode of 2 or more locks the survey type regardless of what the base-station
            // check decides.
            if(ss.defaultMode >= 2) rtkType.setEnabled(false);

            worker.setText(ss.workerName);
            session.setText(ss.session);
            receiverName.setText(ss.rcvName);
            receiverNum.setText(ss.rcvSerial);
            antenna.setText(ss.antNum);
            refPosNum.setText(ss.refPosNum);
            refPosName.setText(ss.refPosName);
            refReceiverName.setText(ss.refRecvName);
            refReceiverNum.setText(ss.refRecvNum);
            refAntennaNum.setText(ss.refAntNum);
            // The interval is shown with no decimals, so 1.0 gives "1" and 2.4 gives "2".
            refInterval.setText(String.format("%.0f", ss.refInterval));
            refMinElevation.setText(Short.toString(ss.refMinElevation));
            RefSpinnerListener surveyTypeListener = new RefSpinnerListener(heightUpdater, lyRefAntenna, lyBase, refPosNum, refPosName, this, layout);

            rtkType.setOnItemSelectedListener(surveyTypeListener);
            // The listener is attached before the spinner's initial selection is set below.
            if (rtkStatus == false) {
                int j = 0;
                // Selects the stored survey type, falling back to the first entry when it is not
                // in the array.
                for (int i = 0; i < rtkTypes.length; i++) {
                    if (ss.surveyType.equals(rtkTypes[i])) {
                        j = i;
                        break;
                    }
                }
                rtkType.setSelection(j);
            } else { // 基準局が違う場合 RTK固定 基準局設定参照
                rtkType.setSelection(2);
                rtkType.setEnabled(false);
            }

            rtkType.requestFocus();
            // Runs the antenna handler once by hand so the height fields match the preselected
            // antenna when the dialog opens.
            heightUpdater.onAntennaSelected(layout, heightUpdater.spinner.getSelectedItemPosition());

            alertDialogBuilder.setTitle("ヘッダー情報");
            alertDialogBuilder.setView(layout).setCancelable(true);
            alertDialogBuilder.setNegativeButton("Cancel", null);
            // OK hands every field, the settings object and the height updater to
            // SurveySettingsListener. Cancel only closes the dialog.
            SurveySettingsListener settingsListener = new SurveySettingsListener(heightUpdater, ss, session, worker, rtkType,
                    receiverName, receiverNum, antenna, refPosNum, refPosName,
                    refReceiverName, refReceiverNum, refAntennaNum, refInterval, refMinElevation,
                    antennaBottom, antennaConst, antennaHeight, this);

            alertDialogBuilder.setPositiveButton("OK", settingsListener);

            Dialog dialog = alertDialogBuilder.create();
            heightUpdater.dialog = dialog;
            // The keyboard stays closed when the dialog opens even though the spinner requests
            // focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            heightUpdater.dialog.show();
        }
        else if (0<=indexPos && indexPos < this.waypoints.size()) {
            // Outside base-select mode a tap opens the point dialog, with selectedIndex set so it
            // edits that index.
            if(this.baseSelectMode==false){
                try {
                    this.selectedIndex = indexPos;
                    WayPointDialog dialog = new WayPointDialog();
                    GpxWaypoint point = this.waypoints.get(indexPos);
                    int zone = (point.coordTransformType == 3) ? point.zone + point.coordTransformType - 1 : point.coordTransformType;
                    dialog.show(this, this.waypoints.get(indexPos), zone);
                } catch (Exception e) {
                }
            } else {
                // 選択モード設定
                try {
                    // Base-select mode returns the file path and the tapped point as a GPX string
                    // under "Waypoint", then closes.
                    Intent intent = new Intent();
                    intent.putExtra("filename", this.filePath);
                    intent.putExtra("Waypoint", this.waypoints.get(indexPos).toGpxString(""));
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void openFile(GpxExporter exporter) throws Exception {
        // Exports the list file to HTML. The list is then reloaded from the file that was just
        // saved, so memory matches what was exported.
        File outputFile = exporter.exportToHtml( new File(this.filePath) );

        // The list is reloaded from the file only when the export produced a file and a path is
        // set.
        // Not after a failed save either: the file then lacks the points in memory.
        if(outputFile!=null && !this.filePath.equals("") && !this.modified) {
            this.waypoints.load(this.filePath, false);
            this.waypointAdapter.notifyDataSetChanged();
        }
        // The authority is the package name plus ".provider". It must equal the authority of the
        // FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", outputFile);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public final void shareFile(GpxExporter exporter) throws Exception {
        // The export and reload follow the same rule as openFile; only the way the file is handed
        // on differs.
        File outputFile = exporter.exportToHtml( new File(this.filePath) );
        if(outputFile!=null && !this.filePath.equals("") && !this.modified) {
            this.waypoints.load(this.filePath, false);
            this.waypointAdapter.notifyDataSetChanged();
        }
        Uri uri;
        // From API 24 on, file URIs cannot be passed to other apps, so a FileProvider content URI
        // is used; older versions use the file URI directly.
        if(Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", outputFile);
        } else {
            uri = Uri.fromFile(outputFile);
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        // SEND_MULTIPLE is used even though the list holds one HTML file.
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("text/html");
        if(Build.VERSION.SDK_INT >= 24) shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share html file"));
    }

    public final void saveFile() {
        // Does nothing unless there are edits. Because modified is cleared only after writeFile
        // returns, a failed write keeps the flag, retries on the next pause and stops openFile and
        // shareFile from reloading over the unsaved points.
        if (this.modified) {
            File file = new File(this.filePath);
            try {
                Converter.writeFile(this.filePath, this.waypoints.toXml(this));
                this.modified = false;
            } catch (Exception e) {
                String messages = e.getMessage()!=null ? e.getMessage() : "";
                Toast.makeText(this, file.getName() + "\nError is occured.\n" + messages, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 現在選択されているアイテム数を数える
    public final int countChecked() {
        // Counts the selected flags on the points, which onItemCheckedStateChanged keeps in step
        // with the list's check state.
        int count = 0;
        for(int i=0; i < this.waypoints.size(); i++ ){
            if(this.waypoints.get(i).isSelected()==true)
                count++;
        }
        return count;
    }

    public final void updateTitles(boolean modeFlag) {
        // True labels the compare columns Angle and Dist Hor; false labels them North and East,
        // matching the context-menu choice.
        TextView angleTitle = (TextView)findViewById(R.id.txtAngleTitle);
        TextView distTitle = (TextView)findViewById(R.id.txtDistTitle);
        if(modeFlag==true){
            angleTitle.setText("Angle");
            distTitle.setText("Dist Hor");
        }
        else {
            angleTitle.setText("North");
            distTitle.setText("East");
        }
    }

    // Headerにヘッダー情報を設定する
    public final void fillHeader(View header) {
        // Fills the list header from the settings stored in the waypoint list.
        SurveySettings settings = this.waypoints.getSettings();
        LinearLayout lyBase  = null;
        TextView txtRtkTpe   = null;
        TextView txtWrker    = null;
        TextView txtrRcvName = null;
        TextView txtRcvNum   = null;
        TextView txtAntName  = null;
        TextView txtRefPosNum = null;
        TextView txtRefPosName = null;
        TextView txtRefRcvName = null;
        TextView txtRefRcvNum = null;
        TextView txtRefAntNum = null;

        TextView txtInterval = null;
        TextView txtMinEle = null;

        TextView txtHeight = null;
        LinearLayout lyRtkType = null;

        LinearLayout lyContent = (LinearLayout)header.findViewById(R.id.lyContent);

        // The header body is shown only after the settings have been filled once; before that it
        // is collapsed.
        if(settings.headerFilled==true) {
            lyContent.setVisibility(View.VISIBLE);
            lyBase  = (LinearLayout)header.findViewById(R.id.lyBase);
            txtRtkTpe   = (TextView)header.findViewById(R.id.txtRtkType);
            txtWrker    = (TextView)header.findViewById(R.id.txtWorkerName);
            txtrRcvName = (TextView)header.findViewById(R.id.txtRoverReceiverName);
            txtRcvNum   = (TextView)header.findViewById(R.id.txtRoverReceiver);
            txtAntName  = (TextView)header.findViewById(R.id.txtRoverAntenna);
            txtRefPosNum = (TextView)header.findViewById(R.id.txtRefPosNumber);
            txtRefPosName = (TextView)header.findViewById(R.id.txtRefPosName);
            txtRefRcvName = (TextView)header.findViewById(R.id.txtReceiverName);
            txtRefRcvNum = (TextView)header.findViewById(R.id.txtReceiver);
            txtRefAntNum = (TextView)header.findViewById(R.id.txtAntenna);
            txtInterval = (TextView)header.findViewById(R.id.txtInterval);
            txtMinEle = (TextView)header.findViewById(R.id.txtMinEle);
            txtHeight = (TextView)header.findViewById(R.id.txtAntennaHeight);
            lyRtkType = (LinearLayout)header.findViewById(R.id.lyRtkTypeEx);

            // 静的測量時は基準局設定を表示しない
            if(settings.surveyType.equals("RTK")==false) lyRtkType.setVisibility(View.GONE);
            // 単独測位時は 基準局(自局)表示しない
            if(settings.surveyType.equals("GNSS")==true) lyBase.setVisibility(View.GONE);

            txtRtkTpe.setText(settings.surveyType);
            txtWrker.setText(settings.workerName);
            txtrRcvName.setText(settings.rcvName);
            txtRcvNum.setText(settings.rcvSerial);
            txtAntName.setText(settings.antNum);
            txtRefPosNum.setText(settings.refPosNum);
            txtRefPosName.setText(settings.refPosName);
            txtRefRcvName.setText(settings.refRecvName);
            txtRefRcvNum.setText(settings.refRecvNum);
            txtRefAntNum.setText(settings.refAntNum);
            // Zero or negative values and a zero total height are left blank instead of showing 0.
            txtInterval.setText( (settings.refInterval>0.0F) ? String.format("%.0f", settings.refInterval) : "");
            txtMinEle.setText( (settings.refMinElevation>0) ? Short.toString(settings.refMinElevation) : "");
            txtHeight.setText( (settings.getTotalHeight()!=0.0) ? Double.toString(settings.getTotalHeight()) : "");
        }
        else {
            lyContent.setVisibility(View.GONE);
        }
    }

}
