/*
 * Maps a spinner position straight onto the values array, so values must be in the same order as
 * the spinner's entries.
 */
package app.session;

import android.view.View;
import android.widget.AdapterView;

import app.geo.SessionDialogController;

/**
 * Observation-type spinner of the session settings dialog (kind 1): the chosen entry's value
 * becomes the session's observation method.
 */
public final class SessionSelectListener implements AdapterView.OnItemSelectedListener {
    public final SessionDialogController dialog;
    public final int kind;
    public final String[] values;

    public SessionSelectListener(SessionDialogController dialog, int kind, String[] values) {
        this.dialog = dialog;
        this.kind = kind;
        this.values = values;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // An out-of-range position, such as -1 or an entry beyond values, leaves the previous
        // obsMethod in place instead of throwing.
        if (position >= 0 && position < values.length) {
            dialog.settings.obsMethod = values[position];
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
