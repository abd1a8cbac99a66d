package handlers;

import android.text.Editable;
import android.text.TextWatcher;

import app.geo.AntennaSpinnerBinder;
import app.geo.WayPointDialog;
import app.geo.SessionDialogController;
import app.util.Converter;

/**
 * Recomputes the total antenna height (measured + constant) while the user types. kind 2: the
 * session dialog (SessionDialogController), both antenna rows; kind 3: the add-point dialog
 * (WayPointDialog).
 */
public final class InputWatcher implements TextWatcher {
    public final int kind;
    public final Object owner;

    public InputWatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (kind == 3) {
            WayPointDialog dialog = (WayPointDialog) owner;
            double total = Converter.parseDoubleOrZero(dialog.antennaBottomEdit.getText().toString())
                    + Converter.parseDoubleOrZero(dialog.antennaConstText.getText().toString());
            dialog.antennaHeightText.setText(String.format("%.3f", total));
        } else {
            SessionDialogController controller = (SessionDialogController) owner;
            update(controller.antennaBinder);
            update(controller.refAntennaBinder);
        }
    }

    // Rows whose fields are not bound yet are skipped.
    private static void update(AntennaSpinnerBinder binder) {
        if (binder.heightEdit != null && binder.offsetEdit != null && binder.totalText != null) {
            SessionDialogController.showTotalHeight(binder);
        }
    }
}
