package app.geo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Header dialog of the waypoint editor: a new measured antenna height (to the antenna bottom)
 * recomputes the total height shown.
 */
public final class AntennaBottomWatcher implements TextWatcher {
    public final AntennaHeightUpdater updater;
    public final EditText constantView;
    public final TextView heightView;

    public AntennaBottomWatcher(AntennaHeightUpdater updater, EditText constantView, TextView heightView) {
        this.updater = updater;
        this.constantView = constantView;
        this.heightView = heightView;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        AntennaHeightUpdater.updateTotalHeight(s.toString(), this.constantView, this.heightView);
    }
}
