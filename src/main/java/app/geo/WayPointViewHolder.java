package app.geo;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.MultiEventHandler;

/**
 * Groups one row's views with its model, visibility flag and running positioning task.
 */
public final class WayPointViewHolder {
    public LinearLayout layout;
    public TextView titleText, valueText, statusText;
    public MultiEventHandler model;
    public boolean visible;
    public PositioningTask timerTask;
}
