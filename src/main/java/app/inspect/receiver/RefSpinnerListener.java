/*
 * Sets the reference section's layout from the selected entry's text alone. Each selection sets
 * the visibility of both the base block and the reference-antenna block, and enables or disables
 * the position number and name fields, so switching types always reapplies all four.
 */
package app.inspect.receiver;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.geo.AntennaHeightUpdater;

/**
 * Survey-type spinner of the waypoint file header dialog: "GNSS" (single point) hides the whole
 * reference section, the network RTK types hide the reference receiver and antenna, "RTK" shows
 * both.
 */
public final class RefSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final AntennaHeightUpdater updater;
    public final LinearLayout lyRefAntenna;
    public final LinearLayout lyBase;
    public final EditText posNum;
    public final EditText posName;
    public final Activity activity;
    public final View layout;

    public RefSpinnerListener(AntennaHeightUpdater updater, LinearLayout lyRefAntenna, LinearLayout lyBase,
                              EditText posNum, EditText posName, Activity activity, View layout) {
        this.updater = updater;
        this.lyRefAntenna = lyRefAntenna;
        this.lyBase = lyBase;
        this.posNum = posNum;
        this.posName = posName;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // String.valueOf turns a null item into "null", which matches neither name, so it is
        // handled like a network RTK type: base shown, antenna hidden, fields enabled.
        String type = String.valueOf(parent.getItemAtPosition(position));
        boolean gnss = type.equals("GNSS");
        boolean rtk = type.equals("RTK");
        this.lyBase.setVisibility(gnss ? View.GONE : View.VISIBLE);
        this.lyRefAntenna.setVisibility(rtk ? View.VISIBLE : View.GONE);
        this.posNum.setEnabled(!gnss);
        this.posName.setEnabled(!gnss);
    }

    /**
     * Clearing the selection leaves the views as the last choice set them.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
