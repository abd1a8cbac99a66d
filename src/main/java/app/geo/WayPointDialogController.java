package app.geo;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import handlers.InputWatcher;
import handlers.FocusHandler;

import app.survey.SurveySettings;
import app.audio.DeviceState;
import prefs.PrefStore;
import app.util.Converter;
import java.util.Locale;

import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

public final class WayPointDialogController {
    public LinearLayout contentLayout, optionsLayout;
    public LinearLayout gpsLayout;
    public LinearLayout panelLayout;
    public Button actionButton;
    public EditText noteEdit;
    public EditText rangeEdit;
    public EditText limitEdit;
    public EditText tagEdit, codeEdit;
    public EditText valueEdit;
    public EditText nameEdit, commentEdit;
    public EditText heightInputEdit;
    public EditText offsetInputEdit;
    public TextView statusText;
    public Spinner typeSpinner, modeSpinner, hardwareSpinner, receiverSpinner;
    public EditText titleEdit;
    public CheckBox autoCheck;
    public CheckBox filterCheck;
    public CheckBox customCheck;
    public AlertDialog dialog = null;
    public MainActivity activity;
    public SurveySettings pendingWaypoint = null;
    public SurveySettings waypoint;
    public final FocusHandler focusHandler = new FocusHandler(1, this);
    public final InputWatcher inputWatcher = new InputWatcher(2, this);
    public final DialogListener dialogListener = new DialogListener(this);
    public final ModeChangeListener receiverModeListener = new ModeChangeListener(this, 0);
    public final ModeChangeListener typeModeListener = new ModeChangeListener(this, 1);
    public final AntennaSpinnerBinder antennaBinder = new AntennaSpinnerBinder(this);
    public final AntennaSpinnerBinder antennaBinderAlt = new AntennaSpinnerBinder(this);

    /**
     * Shows the measured height plus the antenna constant to 3 decimals, e.g. 1.500 + 0.053 gives
     * "1.553".
     */
    public static void copyWaypointDataToUI(AntennaSpinnerBinder popup) {
        double antennaHeight = Converter.safeParseDouble(popup.heightEdit.getText().toString());
        double antennaConstant = Converter.safeParseDouble(popup.offsetEdit.getText().toString());
        double totalHeight = antennaHeight + antennaConstant;
        popup.totalText.setText(String.format("%.3f", totalHeight));
    }

    /**
     * When customMode is true, the full receiver list is always offered.
     */
    public final void setupReceiverSpinner(AntennaSpinnerBinder popupSettings, boolean customMode) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.activity, R.layout.spinner_dropdown_item);

        String[] receivers = this.activity.getResources().getStringArray(R.array.receivers);
        // A custom non-GNSS waypoint may only pick one of these four receivers.
        if (!customMode && !this.waypoint.surveyType.equals("GNSS") && this.customCheck.isChecked()) {
            receivers = new String[]{"RWP", "RWX", "RWX.DC", "RZS.D"};
        }
        adapter.addAll(receivers);
        this.receiverSpinner.setAdapter(adapter);

        // Defaults are filled in only when both receiver and antenna are still empty.
        if (this.waypoint.rcvName.equals("") && this.waypoint.antType.equals("")) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
            boolean hasRzs = DeviceState.isRzsD(pref);
            boolean hasRwxDc = DeviceState.isRwxDc(pref);
            boolean hasRwp = DeviceState.isRwp(pref);
            String receiverType = PrefStore.getString(pref, "PREF_RECEIVER_TYPE", "");
            // A receiver type starting with "GW" wins over the device flags; then RZS.D, RWX.DC,
            // RWP in that order.
            if (receiverType.indexOf("GW") == 0) {
                this.waypoint.rcvName = "GEO WALKER PRO";
                this.waypoint.antType = "GEO WALKER PRO";
            } else {
                // If no flag is set, both fields stay empty and the spinner falls back to its last
                // entry.
                if (hasRzs) {
                    this.waypoint.rcvName = "RZS.D";
                    this.waypoint.antType = "HX-CSX601A NONE";
                } else if (hasRwxDc) {
                    this.waypoint.rcvName = "RWX.DC";
                    this.waypoint.antType = "HX-CSX601A NONE";
                } else if (hasRwp) {
                    this.waypoint.rcvName = "RWP";
                    this.waypoint.antType = "RWP RWP";
                }
            }
        }

        int selectedIndex;
        for (selectedIndex = 0; selectedIndex < receivers.length; selectedIndex++) {
            if (receivers[selectedIndex].equals(this.waypoint.rcvName)) {
                this.receiverSpinner.setSelection(selectedIndex);
                break;
            }
        }
        if (selectedIndex == receivers.length) {
            this.receiverSpinner.setSelection(receivers.length - 1);
        }
        
        // The listener gets the same array the adapter shows, so positions map straight to
        // entries.
        this.receiverSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, receivers, popupSettings, 1));
    }

    /**
     * Mode 1 shows both options and GPS, mode 2 shows options only, and any other mode hides both.
     */
    public final void updateVisibility() {
        this.optionsLayout.setVisibility(View.GONE);
        boolean showOptions = this.modeSpinner.getSelectedItemPosition() == 2;
        boolean showGps = false;
        if (this.modeSpinner.getSelectedItemPosition() == 1) {
            showGps = true;
            showOptions = true;
        }
        this.optionsLayout.setVisibility(showOptions ? View.VISIBLE : View.GONE);
        this.gpsLayout.setVisibility(showGps ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs an exact, case-sensitive match; any other name gives 0.0, so the total equals the
     * measured height.
     */
    public static double antennaOffset(String antennaType) {
        if (antennaType.equals("HX-CSX601A NONE")) return 0.053;
        if (antennaType.equals("HX-CSX601A+XPackage")) return 0.2;
        if (antennaType.equals("HX-CSX601A RWX")) return 0.2;
        if (antennaType.equals("RWP RWP")) return 0.04;
        if (antennaType.equals("RWP RWP+SBH")) return 0.186;
        if (antennaType.equals("ANN-MB-00 NONE")) return 0.008;
        if (antennaType.equals("ANN-MB-00 ADP120")) return 0.024;
        if (antennaType.equals("GPSLX09U8W NONE")) return 0.02;
        if (antennaType.equals("HX-CH6605A")) return 0.037;
        if (antennaType.equals("HX-CU7603A")) return 0.027;
        if (antennaType.equals("GEO WALKER")) return 0.080;
        if (antennaType.equals("GEO WALKER PRO")) return 0.071;
        return 0.0;
    }

    /**
     * Matches substrings, so the order of the checks matters; 0 means there is no icon.
     */
    public static int getAntennaIcon(String antennaType) {
        if (antennaType.indexOf("HX-CSX601A") >= 0) {
            if (antennaType.indexOf("NONE") >= 0) return R.drawable.hx_csx601a_none;
            // "XPackage" is checked before "RWX".
            if (antennaType.indexOf("XPackage") >= 0) return R.drawable.hx_csx601a_rwx;
            if (antennaType.indexOf("PHSCNT") >= 0) return R.drawable.hx_csx601a_phscnt;
            if (antennaType.indexOf("RWX") >= 0) return R.drawable.hx_csx601a_rwx;
            // An HX-CSX601A name with no known suffix returns 0 here without trying the other
            // families.
            return 0;
        }
        if (antennaType.indexOf("ANN-MB-00") >= 0) {
            if (antennaType.indexOf("NONE") >= 0) return R.drawable.ann_mb_00_none;
            if (antennaType.indexOf("ADP120") >= 0) return R.drawable.ann_mb_00_adp120;
            if (antennaType.indexOf("PHSCNT") >= 0) return R.drawable.ann_mb_00_phscnt;
        } else if (antennaType.indexOf("RWP ") >= 0) {
            if (antennaType.indexOf("SBH") >= 0) return R.drawable.rwp_rwp_sbh;
            if (antennaType.indexOf(" RWP") >= 0) return R.drawable.rwp_rwp;
            if (antennaType.indexOf("PHSCNT") >= 0) return R.drawable.rwp_phscnt;
        } else if (antennaType.indexOf("GPSLX09U8W") >= 0) {
            if (antennaType.indexOf("NONE") >= 0) return R.drawable.gpslx09u8w_none;
            if (antennaType.indexOf("ADP120") >= 0) return R.drawable.gpslx09u8w_adp120;
        } else {
            if (antennaType.indexOf("HX-CH6605A") >= 0) return R.drawable.hx_ch6605a;
            if (antennaType.indexOf("HX-CU7603A") >= 0) return R.drawable.hx_cu7603a;
            // "GEO WALKER PRO" has to come before "GEO WALKER", which is a substring of it.
            if (antennaType.indexOf("GEO WALKER PRO") >= 0) return R.drawable.gwpro;
            if (antennaType.indexOf("GEO WALKER") >= 0) return R.drawable.gw;
        }
        return 0;
    }

    /**
     * The values are written before the filter and the watcher are attached, so they are not
     * filtered and do not fire the watcher.
     */
    public final void bindAntennaFields(AntennaSpinnerBinder popupSettings) {
        popupSettings.offsetEdit.setText(String.format(Locale.ROOT, "%.3f", this.waypoint.antConst));
        // Both fields share one filter instance; it holds no state.
        InputFilter[] filters = new InputFilter[]{new CoordinateInputFilter()};
        popupSettings.offsetEdit.setFilters(filters);
        popupSettings.offsetEdit.setOnFocusChangeListener(this.focusHandler);
        popupSettings.heightEdit.setText(String.format(Locale.ROOT, "%.3f", this.waypoint.antMeasure));
        popupSettings.heightEdit.setFilters(filters);
        popupSettings.heightEdit.setOnFocusChangeListener(this.focusHandler);
        popupSettings.heightEdit.addTextChangedListener(this.inputWatcher);
        popupSettings.offsetEdit.addTextChangedListener(this.inputWatcher);
    }


    // The antenna picture of a row, hidden for an antenna without one.
    public final void updateAntennaImage(AntennaSpinnerBinder views) {
        int icon = getAntennaIcon(views.antennaEdit.getText().toString());
        views.antennaIcon.setImageResource(icon);
        views.antennaIcon.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
