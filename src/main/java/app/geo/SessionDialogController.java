/*
 * Keeps the views and SurveySettings of the session dialog and fills them in. Two
 * AntennaSpinnerBinder instances hold the antenna and reference antenna rows. setupReceiverSpinner
 * and each binder's setupAntennaSpinner narrow their lists when the survey type is not GNSS and
 * the public-survey box is checked. Antenna type strings map to a height offset by exact match and
 * to an icon by substring match. bindAntennaFields fills the height and offset fields from the
 * settings and attaches the shared filter and listeners, while showTotalHeight writes their sum.
 */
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

public final class SessionDialogController {
    public LinearLayout receiverNameLayout, observationTypeLayout;
    public LinearLayout baseStationLayout;
    public LinearLayout refAntennaLayout;
    public Button sessionButton;
    public EditText refAntennaSerialEdit;
    public EditText refIntervalEdit;
    public EditText refMinEleEdit;
    public EditText refPosNameEdit, refPosNumEdit;
    public EditText antennaSerialEdit;
    public EditText receiverNameEdit, receiverSerialEdit;
    public EditText refReceiverNameEdit;
    public EditText refReceiverSerialEdit;
    public TextView sessionText;
    public Spinner observationTypeSpinner, surveyTypeSpinner, intervalSpinner, receiverSpinner;
    public EditText workerEdit;
    public CheckBox fixCheck;
    public CheckBox basePosCheck;
    public CheckBox publicSurveyCheck;
    public AlertDialog dialog = null;
    public MainActivity activity;
    public SurveySettings existingSettings = null;
    public SurveySettings settings;
    /**
     * One instance of each listener serves every field it is attached to; bindAntennaFields
     * attaches focusHandler and inputWatcher to the edits of whichever binder it gets.
     */
    public final FocusHandler focusHandler = new FocusHandler(1, this);
    public final InputWatcher inputWatcher = new InputWatcher(2, this);
    public final DialogListener dialogListener = new DialogListener(this);
    public final ModeChangeListener sessionButtonListener = new ModeChangeListener(this, 0);
    public final ModeChangeListener publicSurveyListener = new ModeChangeListener(this, 1);
    /**
     * Both binders start with pending false, so their antenna lists narrow under the public-survey
     * rule until a caller sets it.
     */
    public final AntennaSpinnerBinder antennaBinder = new AntennaSpinnerBinder(this);
    public final AntennaSpinnerBinder refAntennaBinder = new AntennaSpinnerBinder(this);

    public static void showTotalHeight(AntennaSpinnerBinder binder) {
        // Sums height and offset and shows three decimals in the default locale; for example,
        // 1.500 and 0.053 give 1.553.
        double antennaHeight = Converter.safeParseDouble(binder.heightEdit.getText().toString());
        double antennaConstant = Converter.safeParseDouble(binder.offsetEdit.getText().toString());
        double totalHeight = antennaHeight + antennaConstant;
        binder.totalText.setText(String.format("%.3f", totalHeight));
    }

    /**
     * When fullList is true, the full receiver list is always offered.
     */
    public final void setupReceiverSpinner(AntennaSpinnerBinder binder, boolean fullList) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.activity, R.layout.spinner_dropdown_item);

        String[] receivers = this.activity.getResources().getStringArray(R.array.receivers);
        // A public-survey, non-GNSS session may only pick one of these four receivers.
        if (!fullList && !this.settings.surveyType.equals("GNSS") && this.publicSurveyCheck.isChecked()) {
            // A stored receiver outside this restricted list falls to the last entry below.
            receivers = new String[]{"RWP", "RWX", "RWX.DC", "RZS.D"};
        }
        adapter.addAll(receivers);
        this.receiverSpinner.setAdapter(adapter);

        // Defaults are filled only when both receiver and antenna are empty, so values already in
        // the settings are kept.
        if (this.settings.rcvName.equals("") && this.settings.antType.equals("")) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
            boolean hasRzs = DeviceState.isRzsD(pref);
            boolean hasRwxDc = DeviceState.isRwxDc(pref);
            boolean hasRwp = DeviceState.isRwp(pref);
            String receiverType = PrefStore.getString(pref, "PREF_RECEIVER_TYPE", "");
            // A receiver type starting with "GW" wins over the device flags; otherwise the flags
            // are tried in the order RZS.D, RWX.DC, RWP, and if none is set both fields stay
            // empty.
            if (receiverType.indexOf("GW") == 0) {
                this.settings.rcvName = "GEO WALKER PRO";
                this.settings.antType = "GEO WALKER PRO";
            } else {
                if (hasRzs) {
                    this.settings.rcvName = "RZS.D";
                    this.settings.antType = "HX-CSX601A NONE";
                } else if (hasRwxDc) {
                    this.settings.rcvName = "RWX.DC";
                    this.settings.antType = "HX-CSX601A NONE";
                } else if (hasRwp) {
                    this.settings.rcvName = "RWP";
                    this.settings.antType = "RWP RWP";
                }
            }
        }

        int selectedIndex;
        for (selectedIndex = 0; selectedIndex < receivers.length; selectedIndex++) {
            if (receivers[selectedIndex].equals(this.settings.rcvName)) {
                this.receiverSpinner.setSelection(selectedIndex);
                break;
            }
        }
        // With no match the last entry is selected; for example, "GEO WALKER PRO" with the
        // restricted list selects "RZS.D".
        if (selectedIndex == receivers.length) {
            this.receiverSpinner.setSelection(receivers.length - 1);
        }
        
        // The listener gets the same array as the adapter, so positions map back to receiver
        // names, plus the binder passed in.
        this.receiverSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, receivers, binder, 1));
    }

    /**
     * Survey type 1 shows the observation type and base station rows, type 2 the observation type
     * only, and any other type hides both.
     */
    public final void updateVisibility() {
        this.observationTypeLayout.setVisibility(View.GONE);
        boolean showObservationType = this.surveyTypeSpinner.getSelectedItemPosition() == 2;
        boolean showBaseStation = false;
        if (this.surveyTypeSpinner.getSelectedItemPosition() == 1) {
            showBaseStation = true;
            showObservationType = true;
        }
        this.observationTypeLayout.setVisibility(showObservationType ? View.VISIBLE : View.GONE);
        this.baseStationLayout.setVisibility(showBaseStation ? View.VISIBLE : View.GONE);
    }

    /**
     * Exact, case-sensitive match only; any other string, for example "HX-CSX601A PHSCNT", gives
     * 0.0, although getAntennaIcon still finds an icon for it.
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
     * Matches by substring, testing the more specific word first: "RWP RWP+SBH" also contains "
     * RWP", so SBH is checked before it, and "GEO WALKER PRO" is tested before "GEO WALKER". A
     * return of 0 means no icon.
     */
    public static int getAntennaIcon(String antennaType) {
        // Both the "+XPackage" and " RWX" variants get the RWX picture; an HX-CSX601A type
        // matching none of the four words returns 0 here.
        if (antennaType.indexOf("HX-CSX601A") >= 0) {
            if (antennaType.indexOf("NONE") >= 0) return R.drawable.hx_csx601a_none;
            if (antennaType.indexOf("XPackage") >= 0) return R.drawable.hx_csx601a_rwx;
            if (antennaType.indexOf("PHSCNT") >= 0) return R.drawable.hx_csx601a_phscnt;
            if (antennaType.indexOf("RWX") >= 0) return R.drawable.hx_csx601a_rwx;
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
            if (antennaType.indexOf("GEO WALKER PRO") >= 0) return R.drawable.gwpro;
            if (antennaType.indexOf("GEO WALKER") >= 0) return R.drawable.gw;
        }
        return 0;
    }

    public final void bindAntennaFields(AntennaSpinnerBinder binder) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so 0.053
        // becomes "0.053".
        binder.offsetEdit.setText(String.format(Locale.ROOT, "%.3f", this.settings.antConst));
        // The filter drops any edit whose result fails to parse or exceeds 10.0: typing 1 after
        // "9.5" gives 9.51 and is kept, typing 2 before it gives 29.5 and is dropped. Both fields
        // share this one array.
        InputFilter[] filters = new InputFilter[]{new CoordinateInputFilter()};
        // The text is set before the filter is installed, since TextView.setText runs installed
        // filters, so a stored value above 10.0 still shows.
        binder.offsetEdit.setFilters(filters);
        binder.offsetEdit.setOnFocusChangeListener(this.focusHandler);
        binder.heightEdit.setText(String.format(Locale.ROOT, "%.3f", this.settings.antMeasure));
        binder.heightEdit.setFilters(filters);
        binder.heightEdit.setOnFocusChangeListener(this.focusHandler);
        // The watchers are added after both setText calls, so filling the fields does not fire
        // them.
        binder.heightEdit.addTextChangedListener(this.inputWatcher);
        binder.offsetEdit.addTextChangedListener(this.inputWatcher);
    }


    // The antenna picture of a row, hidden for an antenna without one.
    public final void updateAntennaImage(AntennaSpinnerBinder views) {
        // Icon 0 clears the image and makes the view invisible, which keeps its space in the
        // layout.
        int icon = getAntennaIcon(views.antennaEdit.getText().toString());
        views.antennaIcon.setImageResource(icon);
        views.antennaIcon.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
