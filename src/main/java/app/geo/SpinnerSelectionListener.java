/*
 * Serves three spinners with one selection listener, and kind decides how owner, listItems and
 * target are cast. Kind 0 shows a waypoint height. Kind 1 handles the receiver name spinner of a
 * SessionDialogController and then rebinds the antenna spinner. Any other kind forwards to
 * AntennaHeightUpdater. A kind paired with the wrong objects throws ClassCastException.
 */
package app.geo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import gpx.GpxWaypoint;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final Object owner;
    public final Object listItems;
    public final Object target;
    public final int kind;

    public SpinnerSelectionListener(Object owner, Object listItems, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.listItems = listItems;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                GpxWaypoint wp = (GpxWaypoint) this.listItems;
                if (wp != null) {
                    EditText heightEdit = (EditText) this.target;
                    // Position 0 shows the corrected height; any other position shows elevation
                    // minus the antenna note, e.g. 12.5 and 1.5 give "11.000".
                    double height = position == 0 ? wp.getCorrectedHeight()
                            : wp.elevation - wp.antennaHeightNote;
                    heightEdit.setText(String.format("%.3f", height));
                }
                break;
            case 1:
                // Without a row view the label cannot be read, so the antenna rebinding below is
                // skipped too.
                if (view == null) {
                    break;
                }
                TextView labelView = (TextView) view;
                if (labelView.getText().toString().indexOf("Other") >= 0) {
                    SessionDialogController dialog = (SessionDialogController) this.owner;
                    dialog.receiverNameLayout.setVisibility(View.VISIBLE);

                    // clear the name field when it still holds one of the preset labels
                    String[] labels = (String[]) this.listItems;
                    String existing = dialog.receiverNameEdit.getText().toString();
                    for (int i = 0; i < labels.length; i++) {
                        if (labels[i].equals(existing)) {
                            dialog.receiverNameEdit.setText("");
                            break;
                        }
                    }
                    dialog.receiverNameEdit.requestFocus();
                } else {
                    SessionDialogController dialog = (SessionDialogController) this.owner;
                    dialog.receiverNameLayout.setVisibility(View.GONE);
                    // A preset choice hides the free-text row and copies the adapter's label into
                    // the name field.
                    dialog.receiverNameEdit.setText((String) dialog.receiverSpinner.getAdapter().getItem(position));
                }

                // Runs after either branch, so setupAntennaSpinner receives the preset label or
                // whatever the name field now holds. bindAntennaFields is called first with the
                // same binder.
                SessionDialogController dialog = (SessionDialogController) this.owner;
                AntennaSpinnerBinder binder = (AntennaSpinnerBinder) this.target;
                dialog.bindAntennaFields(binder);
                binder.setupAntennaSpinner(dialog.receiverNameEdit.getText().toString());
                break;
            default:
                // Here owner is the updater and target is the container holding the antenna height
                // views.
                AntennaHeightUpdater updater = (AntennaHeightUpdater) this.owner;
                updater.onAntennaSelected((View) this.target, position);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
