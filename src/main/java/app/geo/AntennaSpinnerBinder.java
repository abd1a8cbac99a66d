/*
 * Holds the views of one antenna row of the session dialog and fills its antenna spinner.
 * setupAntennaSpinner takes the list from the allAntenna resource, or a two-entry list for a
 * public-survey, non-GNSS session. It preselects the entry equal to the text of antennaEdit and
 * installs an AntennaItemListener that gets the same array, so spinner positions index into it.
 * The owner supplies the activity, settings and public-survey checkbox, and the view fields must
 * be assigned before the call.
 */
package app.geo;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import listeners.AntennaItemListener;

import jp.garmerix.drgps.R;

public final class AntennaSpinnerBinder {
    public final SessionDialogController owner;
    public Spinner antennaSpinner;
    public TextView totalText;
    public EditText heightEdit;
    public EditText offsetEdit;
    public EditText antennaEdit;
    public LinearLayout antennaLayout;
    public ImageView antennaIcon;
    /**
     * While true, the full antenna list is always offered, even for a public-survey session.
     */
    public boolean pending;

    public AntennaSpinnerBinder(SessionDialogController owner) { this.owner = owner; pending = false; }

    public final void setupAntennaSpinner(String defaultAntenna) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.owner.activity, R.layout.spinner_dropdown_item);
        String[] antennas = this.owner.activity.getResources().getStringArray(R.array.allAntenna);

        // For a public-survey, non-GNSS session the choice narrows to the antenna for the chosen receiver
        // plus "Other".
        if (!pending && !this.owner.settings.surveyType.equals("GNSS") && this.owner.publicSurveyCheck.isChecked()) {
            // Only an exact "RWP" picks the RWP antenna; any other value gets the HX-CSX601A
            // entry.
            if (defaultAntenna.equals("RWP")) {
                antennas = new String[]{"RWP RWP", "Other"};
            } else {
                antennas = new String[]{"HX-CSX601A NONE", "Other"};
            }
        }

        adapter.addAll(antennas);
        this.antennaSpinner.setAdapter(adapter);

        int selected;
        for (selected = 0; selected < antennas.length; selected++) {
            if (antennas[selected].equals(this.antennaEdit.getText().toString())) {
                this.antennaSpinner.setSelection(selected);
                break;
            }
        }

        // With no match the loop leaves selected equal to the array length, so the last entry is
        // chosen; in the two-entry list that is "Other".
        if (selected == antennas.length) {
            this.antennaSpinner.setSelection(antennas.length - 1);
        }

        // The listener gets the very array the adapter was filled from, so a selected position
        // maps back to its string.
        this.antennaSpinner.setOnItemSelectedListener(new AntennaItemListener(this, 2, antennas));
    }
}
