/*
 * Keeps the antenna total height in step with the dialog. onAntennaSelected reads the chosen
 * spinner label, locks or unlocks the constant field and then recomputes. updateTotalHeight adds
 * the measured and constant values into the height view. The spinner field must be set before any
 * selection arrives.
 */
package app.geo;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import app.util.Converter;
import jp.garmerix.drgps.R;

/**
 * The antenna rows of the waypoint file header dialog: spinner holds its antenna Spinner, whose
 * choice sets the antenna constant, and the total height follows the measured and constant fields.
 */
public final class AntennaHeightUpdater {

    public Dialog dialog;

    public Spinner spinner;

    public AntennaHeightUpdater() {
    }

    /**
     * Writes constant plus measured with three decimals, e.g. "1.2" and "0.05" give "1.250".
     */
    public static void updateTotalHeight(String measuredText, EditText constantView, TextView heightTarget) {
        double measured = Converter.parseDoubleOrZero(measuredText);
        double constant = Converter.parseDoubleOrZero(constantView.getText().toString());
        heightTarget.setText(String.format("%.3f", constant + measured));
    }

    public final void onAntennaSelected(View container, int position) {
        TextView heightView = (TextView) container.findViewById(R.id.edtAntennaHeight);
        EditText measuredView = (EditText) container.findViewById(R.id.antennaBottom);
        EditText constantView = (EditText) container.findViewById(R.id.antennaConst);

        String selectedItem = (String) this.spinner.getItemAtPosition(position);
        if (selectedItem != null) {
            // Labels containing "Other" unlock the constant for manual entry and keep its text.
            // Any other label locks it and fills it from antennaOffset. A null item leaves the
            // field alone, but the total is still recomputed.
            if (selectedItem.indexOf("Other") >= 0) {
                constantView.setEnabled(true);
            } else {
                constantView.setEnabled(false);
                constantView.setText(Double.toString(SessionDialogController.antennaOffset(selectedItem)));
            }
        }

        updateTotalHeight(measuredView.getText().toString(), constantView, heightView);
    }
}
