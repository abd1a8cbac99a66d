package listeners;

import android.view.View;
import android.widget.AdapterView;

import app.geo.AntennaSpinnerBinder;
import app.geo.SessionDialogController;

/**
 * Antenna spinner of the session dialog: a preset fills the antenna name and its constant (field
 * locked) and shows its picture; "Other" opens the name field and the constant for typing. kind 2
 * is the session dialog's row.
 */
public final class AntennaItemListener implements AdapterView.OnItemSelectedListener {
    public final AntennaSpinnerBinder binder;
    public final int kind;
    public final String[] items;

    public AntennaItemListener(AntennaSpinnerBinder binder, int kind, String[] items) {
        this.binder = binder;
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = items[position];
        if (item.indexOf("Other") >= 0) {
            binder.antennaLayout.setVisibility(View.VISIBLE);
            binder.offsetEdit.setEnabled(true);
        } else {
            binder.antennaLayout.setVisibility(View.GONE);
            binder.antennaEdit.setText(item);
            binder.offsetEdit.setEnabled(false);
            binder.offsetEdit.setText(String.format("%.3f", SessionDialogController.antennaOffset(item)));
        }
        SessionDialogController.showTotalHeight(binder);
        binder.owner.updateAntennaImage(binder);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
