package app.geo;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import app.survey.SurveySettings;

import jp.garmerix.drgps.WayPointEditActivity;

/**
 * Session dialog controls. kind 0: the session button opens the session's waypoint file in the
 * editor. kind 1: the public-survey check narrows or widens the receiver and antenna lists.
 */
public final class ModeChangeListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public final SessionDialogController owner;
    public final int kind;

    public ModeChangeListener(SessionDialogController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        String session = owner.sessionText.getText().toString();
        Intent intent = new Intent(owner.activity, WayPointEditActivity.class);
        intent.putExtra("filename", SurveySettings.buildGpxFileName(owner.activity, session));
        owner.activity.startActivity(intent);
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        owner.setupReceiverSpinner(owner.antennaBinder, false);
    }
}
