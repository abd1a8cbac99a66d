package app.geo;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;

import app.survey.SurveySettings;
import gpx.GpxWaypoint;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.WayPointEditActivity;

/**
 * The waypoint dialogs. On the main screen (DelayedTask kind 3) it adds a point by averaging:
 * name, number, antenna height and seconds, then the service averages the fixes while the progress
 * bar runs (DialogButtonClickListener, PositionTimerTask). In the waypoint file editor show()
 * edits or adds one point's name, number and coordinates; its OK is WayPointSaveListener.
 */
public final class WayPointDialog {
    public MainActivity activity;
    public DrGPSLocationService service;
    public final SurveySettings settings = new SurveySettings(null);
    public AlertDialog dialog;
    public View contentView;
    public TextView messageText;
    public LinearLayout inputLayout;
    public EditText nameEdit;
    public EditText pointNumberEdit;
    public EditText antennaBottomEdit;
    public TextView antennaHeightText;
    public TextView antennaConstText;
    public EditText timeSecEdit;
    // pb1: averaging progress; progressBar1: nearest-point search in progress
    public ProgressBar averagingProgress;
    public ProgressBar searchProgress;
    public ImageView autoNameButton;
    public Button positiveButton;
    public Button negativeButton;
    public Timer timer;
    // the session fix the nearest stored point is searched around
    public double latitude;
    public double longitude;
    public final SelectAllOnFocusListener timeFocusListener = new SelectAllOnFocusListener(this, 0);
    public final DialogButtonClickListener autoNameClickListener = new DialogButtonClickListener(this, 0);
    public final DialogButtonClickListener okClickListener = new DialogButtonClickListener(this, 1);

    /**
     * The number a point name ends with ("T12" gives 12), -1 when it ends with no digit.
     */
    public static int trailingNumber(String name) {
        int start = namePrefix(name).length();
        if (start == name.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(name.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The name without its trailing digits ("T12" gives "T").
     */
    public static String namePrefix(String name) {
        int end = name.length();
        while (end > 0 && Character.isDigit(name.charAt(end - 1))) {
            end--;
        }
        return name.substring(0, end);
    }

    // Starts the averaging at once, as the OK button does.
    public final void startMeasure(DrGPSLocationService service) {
        this.service = service;
        okClickListener.onClick(positiveButton);
    }

    public final void showMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Stops the averaging and shows the error in red; only the Cancel button stays, to close.
     */
    public final void showError(String message) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        showMessage(message);
        messageText.setTextColor(Color.RED);
        contentView.findViewById(R.id.lyProgress).setVisibility(View.GONE);
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setVisibility(View.VISIBLE);
            cancel.setEnabled(true);
        }
    }

    public final void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (activity != null && activity.wayPointDialog == this) {
            activity.wayPointDialog = null;
        }
    }

    /**
     * The editor's point dialog: wp null adds a point, else it edits wp. typeIndex selects the
     * coordinate system (0 degrees, 1 DMS, 2 UTM, 3 and up plane zone typeIndex - 2).
     */
    public final void show(WayPointEditActivity editor, GpxWaypoint wp, int typeIndex) {
        View layout = LayoutInflater.from(editor).inflate(R.layout.wp_edit_dialog, null, false);
        contentView = layout;
        EditText name = (EditText) layout.findViewById(R.id.edtWpName);
        EditText number = (EditText) layout.findViewById(R.id.edtWpNumber);
        Spinner typeSpinner = (Spinner) layout.findViewById(R.id.spnWpCoordType);
        EditText zoneEdit = (EditText) layout.findViewById(R.id.edtWpZone);
        EditText latitudeEdit = (EditText) layout.findViewById(R.id.edtWpLatitude);
        EditText longitudeEdit = (EditText) layout.findViewById(R.id.edtWpLongitude);
        Spinner eleTypeSpinner = (Spinner) layout.findViewById(R.id.spnWpEleType);
        EditText altitudeEdit = (EditText) layout.findViewById(R.id.edtWpAltitude);
        EditText antennaEdit = (EditText) layout.findViewById(R.id.edtWpAntenna);
        Spinner systemSpinner = (Spinner) layout.findViewById(R.id.spnWpCoordSystem);

        typeSpinner.setAdapter(ArrayAdapter.createFromResource(editor, R.array.wpCoordTypes, R.layout.spinner_dropdown_item));
        eleTypeSpinner.setAdapter(ArrayAdapter.createFromResource(editor, R.array.wpEleTypes, R.layout.spinner_dropdown_item));
        systemSpinner.setAdapter(ArrayAdapter.createFromResource(editor, R.array.wpCoordSystems, R.layout.spinner_dropdown_item));
        if (typeIndex >= 0 && typeIndex < typeSpinner.getCount()) {
            typeSpinner.setSelection(typeIndex);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
        eleTypeSpinner.setSelection(Math.min(prefs.getInt("eleType", 1), 1), false);

        if (wp != null) {
            name.setText(wp.name);
            number.setText(wp.pointNumber != 0 ? Integer.toString(wp.pointNumber) : "");
            if (typeIndex == 0) {
                latitudeEdit.setText(String.format(Locale.ROOT, "%.9f", wp.latitude));
                longitudeEdit.setText(String.format(Locale.ROOT, "%.9f", wp.longitude));
            } else if (typeIndex == 1) {
                latitudeEdit.setText(String.format(Locale.ROOT, "%.8f", toDmsNumber(wp.latitude)));
                longitudeEdit.setText(String.format(Locale.ROOT, "%.8f", toDmsNumber(wp.longitude)));
            } else {
                latitudeEdit.setText(String.format(Locale.ROOT, "%.4f", wp.transformedX));
                longitudeEdit.setText(String.format(Locale.ROOT, "%.4f", wp.transformedY));
                if (typeIndex == 2) {
                    zoneEdit.setText(wp.coordTransformName);
                }
            }
            antennaEdit.setText(String.format(Locale.ROOT, "%.3f", wp.antennaHeightNote));
            systemSpinner.setSelection(wp.coordGeneration.startsWith("JGD2011") ? 0
                    : wp.coordGeneration.equals("The current") ? 1 : 2);
            // the height field follows the height type (ellipsoidal or elevation)
            eleTypeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, wp, altitudeEdit, 0));
        } else {
            // a new point proposes the name after the file's last point
            if (editor.waypoints.size() > 0) {
                name.setText(WayPointNaming.bump(editor.waypoints.get(editor.waypoints.size() - 1).name));
            }
            antennaEdit.setText("0.000");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(editor, 0);
        builder.setTitle(wp == null ? "Add point" : "Edit point");
        builder.setView(layout);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("OK", new WayPointSaveListener(this, latitudeEdit, longitudeEdit, altitudeEdit,
                antennaEdit, editor, name, number, typeSpinner, zoneEdit, eleTypeSpinner, systemSpinner));
        dialog = builder.create();
        dialog.show();
    }

    // Degrees as the ddd.mmss number the DMS field takes (CoordinateConverter.dmsToDegrees).
    static double toDmsNumber(double degrees) {
        double abs = Math.abs(degrees);
        double deg = Math.floor(abs);
        double min = Math.floor((abs - deg) * 60.0 + 1e-9);
        double sec = ((abs - deg) * 60.0 - min) * 60.0;
        return Math.copySign(deg + min / 100.0 + sec / 10000.0, degrees);
    }
}
