/*
 * Recomputes the total antenna height after each edit of the antenna constant field. It passes the
 * measured-height field's text, the constant field and the height view to
 * AntennaHeightUpdater.updateTotalHeight.
 */
package app.geo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Header dialog of the waypoint editor: a new antenna constant recomputes the total height from the
 * measured height field.
 */
public final class AntennaConstWatcher implements TextWatcher {
    public final AntennaHeightUpdater updater;
    public final EditText measuredView;
    public final EditText constantView;
    public final TextView heightView;

    public AntennaConstWatcher(AntennaHeightUpdater updater, EditText measuredView, EditText constantView, TextView heightView) {
        this.updater = updater;
        this.measuredView = measuredView;
        this.constantView = constantView;
        this.heightView = heightView;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // The edited text s is not used here. The first argument is the measured height, as in
        // AntennaBottomWatcher where that field is the one edited, and the constant reaches the
        // update through constantView.
        AntennaHeightUpdater.updateTotalHeight(this.measuredView.getText().toString(), this.constantView, this.heightView);
    }
}
