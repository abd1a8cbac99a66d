package app.widget;

import android.view.View;
import android.widget.AdapterView;

import app.geo.SessionDialogController;

/**
 * Survey-type spinner of the session settings dialog (kind 2): the dialog shows the rows the
 * chosen survey type needs.
 */
public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final SessionDialogController dialog;

    public SpinnerSelectListener(int kind, SessionDialogController dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        dialog.updateVisibility();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
