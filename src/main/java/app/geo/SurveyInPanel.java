package app.geo;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.MultiEventHandler;

/**
 * The survey-in row of the main screen: its layout and status, time and accuracy texts, the
 * update task that fills them (MultiEventHandler kind 18), whether an active report has been
 * shown, and the screen that owns it.
 */
public final class SurveyInPanel {
    public LinearLayout layout;
    public TextView statusText, timeText, accuracyText;
    public MultiEventHandler updateTask;
    public boolean active;
    public SurveyInHost host;
}
