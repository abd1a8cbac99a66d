/*
 * Reacts to a choice in the first selector by filling a second spinner with antenna names or by
 * switching to a panel with no antenna. Each item position picks a string array resource and a
 * default entry. The listener then swaps the contents of the shared antennaAdapter, shows or hides
 * three panels, and sets or clears the text fields. A stored antenna type from settings takes
 * priority over the default entry once.
 */
package app.geo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.gnss.RawLogHeader;

import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

public final class AntennaSpinnerListener implements AdapterView.OnItemSelectedListener {
    /**
     * Shared adapter whose contents are replaced on each selection; it is set back onto spinner
     * every time.
     */
    public final ArrayAdapter antennaAdapter;
    public final LinearLayout altPanel;
    public final EditText codeField;
    public final LinearLayout antennaPanel;
    public final MainActivity activity;
    /**
     * getAntennaType must return a non-null string, since equals is called on it.
     */
    public final RawLogHeader settings;
    public final EditText nameField;
    public final ImageView imageView;
    public final LinearLayout noAntennaPanel;
    public final Spinner spinner;
    public final ArrayAdapter typeAdapter;

    public AntennaSpinnerListener(MainActivity main, ArrayAdapter antennaAdapter, Spinner spinner, RawLogHeader settings, LinearLayout noAntennaPanel, LinearLayout antennaPanel, LinearLayout altPanel, EditText nameField, ArrayAdapter typeAdapter, EditText codeField, ImageView imageView) {
        this.activity = main;
        this.antennaAdapter = antennaAdapter;
        this.spinner = spinner;
        this.settings = settings;
        this.noAntennaPanel = noAntennaPanel;
        this.antennaPanel = antennaPanel;
        this.altPanel = altPanel;
        this.nameField = nameField;
        this.typeAdapter = typeAdapter;
        this.codeField = codeField;
        this.imageView = imageView;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        int arrayId;
        // Default entry index, used unless a branch or the stored type overrides it.
        int selection = 3;
        switch(position) {
            case 0: {
                arrayId = R.array.antennasRws;
                break;
            }
            case 1: {
                arrayId = R.array.antennasRwp;
                selection = 1;
                break;
            }
            case 8: {
                arrayId = R.array.antennasRwm;
                selection = 0;
                break;
            }
            case 2: case 3: case 4: case 5: {
                arrayId = R.array.antennasRwx;
                selection = 1;
                break;
            }
            case 6: case 7: case 9: case 10: case 11: {
                // Positions 6, 7 and 10 preselect entry 2, while 9 and 11 preselect entry 1.
                selection = position != 10 && position != 6 && position != 7 ? 1 : 2;
                arrayId = R.array.antennasRwmDc;
                break;
            }
            default: {
                // Any other position, for example 12, goes to the no-antenna branch below.
                arrayId = 0;
                selection = 0;
            }
        }
        if (arrayId > 0) {
            String[] names = this.activity.getResources().getStringArray(arrayId);
            ArrayAdapter arrayAdapter = antennaAdapter;
            // Clearing before addAll stops the names of the earlier group from staying in the
            // list.
            arrayAdapter.clear();
            arrayAdapter.addAll(names);
            spinner.setAdapter(antennaAdapter);
            // a stored antenna type is selected once; otherwise the default entry is used
            restore: {
                String s = settings.getAntennaType();
                if (!s.equals("")) {
                    int index = 0;
                    while(true) {
                        int count = names.length;
                        if (index >= count) {
                            // A stored type missing from the list selects the last entry, so with
                            // 5 names entry 4 is chosen.
                            selection = count - 1;
                            break;
                        }
                        if (names[index].equals(settings.getAntennaType())) {
                            spinner.setSelection(index);
                            // Clearing the stored type makes later selections fall back to the
                            // default entries.
                            settings.setAntennaType("");
                            break restore;
                        }
                        index = index + 1;
                    }
                }
                spinner.setSelection(selection);
            }
            noAntennaPanel.setVisibility(View.GONE);
            antennaPanel.setVisibility(View.VISIBLE);
            altPanel.setVisibility(View.GONE);
            // The name field shows the type adapter's item at the same position that was chosen.
            nameField.setText((CharSequence) typeAdapter.getItem(position));
        } else {
            // The no-antenna branch blanks both fields and removes the picture before it swaps the
            // panels.
            nameField.setText("");
            codeField.setText("");
            altPanel.setVisibility(View.VISIBLE);
            antennaPanel.setVisibility(View.GONE);
            noAntennaPanel.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
