/*
 * Saves the waypoint dialog. For a new or selected waypoint it converts the typed coordinates to
 * latitude and longitude according to the type spinner, optionally subtracts a geoid height, and
 * writes position, heights and coordinate system into the GpxWaypoint. It then clears the
 * selection. On every click it stores the elevation type choice in default SharedPreferences when
 * the dialog host holds a dialog.
 */
package app.geo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import app.survey.CoordinateResult;
import app.survey.GeoProjection;
import app.survey.GeoidModel;
import app.util.Converter;
import app.coord.CoordinateConverter;
import gpx.GpxWaypoint;
import jp.garmerix.drgps.WayPointEditActivity;

public final class WayPointSaveListener implements DialogInterface.OnClickListener {

    public final WayPointDialog dialogHost;
    public final EditText latitudeEdit;
    public final EditText longitudeEdit;
    public final EditText altitudeEdit;
    public final EditText heightEdit;
    public final WayPointEditActivity activity;
    public final EditText nameEdit;
    public final EditText codeEdit;
    public final Spinner typeSpinner;
    public final EditText coordinateEdit;
    public final Spinner eleTypeSpinner;
    public final Spinner coordSystemSpinner;

    public WayPointSaveListener(WayPointDialog dialogHost, EditText latitudeEdit, EditText longitudeEdit, EditText altitudeEdit, EditText heightEdit, WayPointEditActivity activity, EditText nameEdit, EditText codeEdit, Spinner typeSpinner, EditText coordinateEdit, Spinner eleTypeSpinner, Spinner coordSystemSpinner) {
        this.dialogHost = dialogHost;
        this.latitudeEdit = latitudeEdit;
        this.longitudeEdit = longitudeEdit;
        this.altitudeEdit = altitudeEdit;
        this.heightEdit = heightEdit;
        this.activity = activity;
        this.nameEdit = nameEdit;
        this.codeEdit = codeEdit;
        this.typeSpinner = typeSpinner;
        this.coordinateEdit = coordinateEdit;
        this.eleTypeSpinner = eleTypeSpinner;
        this.coordSystemSpinner = coordSystemSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        double latitude = Converter.parseDouble(this.latitudeEdit.getText().toString());
        double longitude = Converter.parseDouble(this.longitudeEdit.getText().toString());
        double altitude = Converter.parseDouble(this.altitudeEdit.getText().toString());
        double height = Converter.parseDouble(this.heightEdit.getText().toString());
        String name = this.nameEdit.getText().toString();
        String code = this.codeEdit.getText().toString();
        int typeIndex = this.typeSpinner.getSelectedItemPosition();
        String coordinateText = this.coordinateEdit.getText().toString();
        int eleTypeIndex = this.eleTypeSpinner.getSelectedItemPosition();
        int coordSystemIndex = this.coordSystemSpinner.getSelectedItemPosition();
        // Index 0 maps to system 3, and other indexes stay as they are. Later, 3 is labelled
        // "JGD2011_R", 1 "The current" and anything else "Unknown", e.g. index 2.
        int coordSystem = (coordSystemIndex == 0) ? 3 : coordSystemIndex;
        WayPointEditActivity act = this.activity;
        GpxWaypoint wp = null;

        // -2 adds a new waypoint, an index >= 0 edits an existing one
        if (act.selectedIndex == -2 || (act.selectedIndex >= 0 && act.selectedIndex < act.waypoints.size())) {
            if (act.selectedIndex == -2) {
                wp = new GpxWaypoint();
                // The new waypoint is appended before its fields are set; the same object is
                // filled in below.
                act.waypoints.add(wp);
            } else {
                wp = act.waypoints.get(act.selectedIndex);
            }
            wp.coordTransformType = (short) typeIndex;
            // Zone is reset to 0 and only set again for type indexes of 3 or more.
            wp.zone = 0;
            wp.name = name;
            wp.pointNumber = Converter.parseCode(code);

            // Type 0 keeps the values as decimal degrees, 1 converts them from DMS, and 2 reads a
            // zone string. Type 3 or more uses zone typeIndex - 2, e.g. type 5 gives zone 3.
            if (typeIndex != 0) {
                if (typeIndex == 1) {
                    latitude = CoordinateConverter.dmsToDegrees(latitude);
                    longitude = CoordinateConverter.dmsToDegrees(longitude);
                } else if (typeIndex == 2) {
                    CoordinateResult result = new CoordinateResult();
                    String xString = Converter.normalizeText(coordinateText).trim();
                    String zone = Converter.leadingDigits(xString);
                    // "<zone> <rest> <x> <y>", converted only when all four parts are present
                    String coordString = zone + " " + xString.substring(zone.length()).trim() + " " + latitude + " " + longitude;
                    // Latitude and longitude start at 0, so a malformed string leaves the waypoint
                    // at 0, 0.
                    result.latitude = 0.0D;
                    result.longitude = 0.0D;
                    String[] coords = coordString.split(" ");
                    if (coords.length == 4 && coords[0].length() != 0 && coords[1].length() != 0 && coords[2].length() != 0 && coords[3].length() != 0) {
                        int zoneNum = Integer.parseInt(coords[0]);
                        char zoneChar = coords[1].toUpperCase(Locale.ENGLISH).charAt(0);
                        double easting = Double.parseDouble(coords[2]);
                        double northing = Double.parseDouble(coords[3]);
                        result.setFromParts(zoneNum, zoneChar, easting, northing);
                    }
                    double resultLatitude = result.latitude;
                    double resultLongitude = result.longitude;
                    // The typed grid values are kept in transformedX and transformedY before
                    // latitude and longitude are replaced by the converted ones.
                    wp.transformedX = latitude;
                    wp.transformedY = longitude;
                    wp.coordTransformName = xString;
                    latitude = resultLatitude;
                    longitude = resultLongitude;
                } else {
                    wp.coordTransformType = 3;
                    wp.zone = (short) (typeIndex - 2);
                    CoordinateResult result = GeoProjection.toGeographic(latitude, longitude, wp.zone);
                    double resultLatitude = result.latitude;
                    double resultLongitude = result.longitude;
                    wp.transformedX = latitude;
                    wp.transformedY = longitude;
                    latitude = resultLatitude;
                    longitude = resultLongitude;
                }
            }
            CoordinateConverter converter = act.converter;
            double geoidHeight = 0.0D;
            // Geoid data is loaded before the height is computed, and only when geoidEnabled;
            // otherwise the height stays 0.
            if (converter.geoConfig.geoidEnabled) {
                converter.loadGeoid();
                geoidHeight = converter.computeGeoidHeight(latitude, longitude);
            }

            // 999.0 is treated as no geoid height
            if (eleTypeIndex == 0 && geoidHeight != 999.0D) {
                // Example: elevation type 0, altitude 50.0 and geoid height 40.0 leave 10.0.
                altitude -= geoidHeight;
            }
            // Waypoints with a positive satellite count keep their stored position and heights;
            // only the name, code, type and transform fields change.
            if (wp.satelliteCount <= 0) {
                wp.latitude = latitude;
                wp.longitude = longitude;
                wp.geoidHeight = geoidHeight;
                // Elevation includes the antenna height, e.g. 10.0 + 1.5 = 11.5, and the raw
                // antenna height goes to the note.
                wp.elevation = altitude + height;
                wp.antennaHeightNote = height;
                // A disabled geoid or the 999.0 value stores geoid height 0 and leaves geoidSystem
                // unchanged.
                if (!converter.geoConfig.geoidEnabled || geoidHeight == 999.0D) {
                    wp.geoidHeight = 0.0D;
                } else {
                    wp.geoidSystem = GeoidModel.getModelName();
                }
                wp.coordGeneration = (coordSystem == 3) ? "JGD2011_R" : (coordSystem == 1) ? "The current" : "Unknown";
                // The measured part is the note minus the waypoint's existing antenna constant.
                wp.antennaHeightMeasure = wp.antennaHeightNote - wp.antennaHeightConst;
            }
            act.waypointAdapter.notifyDataSetChanged();
            act.modified = true;
            // Resetting to -1 makes a repeated click skip the update branch.
            act.selectedIndex = -1;
        }

        // Saved on every click, editing or not, but only when the host dialog exists.
        eleTypeIndex = this.eleTypeSpinner.getSelectedItemPosition();
        AlertDialog alertDialog = this.dialogHost.dialog;
        if (alertDialog != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(alertDialog.getContext()).edit();
            editor.putInt("eleType", eleTypeIndex);
            editor.commit();
        }
    }
}
