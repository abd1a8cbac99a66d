/*
 * Builds and shows the raw-log dialog from scratch on each call. Each text field is filled from
 * its preference key, the antenna height is formatted to three decimals, and the interval spinner
 * is set to the stored interval. The views, the adapter, the service's header object and the
 * activity are handed to SaveSettingsListener, which acts on OK; Cancel only closes the dialog.
 */
package app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import app.geo.SaveSettingsListener;
import app.gnss.RawLogHeader;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

/**
 * The raw-log header dialog shown before a raw log starts: session, point, receiver and antenna
 * details and the logging interval, prefilled from the last header. OK (SaveSettingsListener)
 * stores them in the service's RawLogHeader and the preferences and starts the log.
 */
public final class CoordinateFieldUpdater {
    public final int kind;

    public CoordinateFieldUpdater(int kind) {
        this.kind = kind;
    }

    public final void show(Activity activity, DrGPSLocationService service) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.raw_log_dialog, null, false);
        EditText session = field(view, R.id.edtRawSession, prefs.getString("RAW_HD_SESSION", ""));
        EditText pointNumber = field(view, R.id.edtRawPointNumber, prefs.getString("RAW_HD_POINTNUM", ""));
        EditText pointName = field(view, R.id.edtRawPointName, prefs.getString("RAW_HD_POINTNAME", ""));
        EditText receiverName = field(view, R.id.edtRawReceiverName, prefs.getString("NAVI_WAYPOINT_RCVNAME", ""));
        EditText receiverSerial = field(view, R.id.edtRawReceiverSN, prefs.getString("NAVI_WAYPOINT_RCVSN", ""));
        EditText antennaType = field(view, R.id.edtRawAntennaType, prefs.getString("NAVI_WAYPOINT_ANT_TYPE", ""));
        EditText antennaSerial = field(view, R.id.edtRawAntennaSN, prefs.getString("NAVI_WAYPOINT_ANT_NUM", ""));
        // Locale.ROOT keeps the decimal point a dot whatever the device language, so 1.5 shows as
        // "1.500"; a height never saved shows as "0.000".
        EditText measure = field(view, R.id.edtRawAntennaHeight,
                String.format(Locale.ROOT, "%.3f", prefs.getFloat("NAVI_WAYPOINT_ANT_MESURE", 0.0F)));
        String[] intervals = {"1", "5", "10", "15", "30", "60"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item, intervals);
        Spinner interval = (Spinner) view.findViewById(R.id.spnRawInterval);
        interval.setAdapter(adapter);
        // A stored interval of, say, 7 matches no entry, so no selection is made and the spinner
        // stays on its first item; the default 1 selects index 0.
        String last = Integer.toString(prefs.getInt("RAW_HD_INTERVAL", 1));
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i].equals(last)) {
                interval.setSelection(i);
            }
        }
        // The header comes from the service's static state, so appState must be set before show is
        // called or this line throws.
        RawLogHeader settings = DrGPSLocationService.appState.rawLogHeader;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Raw log");
        builder.setView(view);
        // The activity is cast to MainActivity here, so show must be given that activity.
        builder.setPositiveButton("OK", new SaveSettingsListener(settings, session, pointNumber, pointName, receiverName,
                receiverSerial, antennaType, antennaSerial, measure, adapter, interval, (MainActivity) activity));
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Looks up the EditText by id in the inflated dialog view, fills it and returns it so the
     * caller can pass it to the OK listener.
     */
    private static EditText field(View view, int id, String text) {
        EditText edit = (EditText) view.findViewById(id);
        edit.setText(text);
        return edit;
    }
}
