package app.geo;

import android.view.View;

import app.survey.SurveySettings;
import app.util.Converter;

import jp.garmerix.drgps.R;

/**
 * OK of the session settings dialog (WayPointDialogController): the form goes into the dialog's
 * SurveySettings, which is saved to the preferences; the main screen's session follows, and the
 * dialog closes.
 */
public final class DialogListener implements View.OnClickListener {
    public final WayPointDialogController owner;

    public DialogListener(WayPointDialogController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        WayPointDialogController c = owner;
        SurveySettings s = c.waypoint;
        String session = c.statusText.getText().toString().trim();
        if (session.equals("")) {
            c.statusText.requestFocus();
            return;
        }
        s.session = session;
        s.workerName = c.titleEdit.getText().toString();
        // the literals keep SurveySettings' == comparisons working
        switch (c.modeSpinner.getSelectedItemPosition()) {
            case 1:
                s.surveyType = "RTK";
                break;
            case 2:
                s.surveyType = "ネットワーク型RTK";
                break;
            default:
                s.surveyType = "GNSS";
        }
        String[] methods = c.activity.getResources().getStringArray(R.array.rtkObservationTypeValues);
        int method = c.typeSpinner.getSelectedItemPosition();
        s.obsMethod = method >= 0 && method < methods.length ? methods[method] : "";
        s.rcvName = c.nameEdit.getText().toString();
        s.rcvSerial = c.commentEdit.getText().toString();
        s.antType = c.antennaBinder.antennaEdit.getText().toString();
        s.antNum = c.valueEdit.getText().toString();
        s.antMeasure = Converter.parseDoubleOrZero(c.antennaBinder.heightEdit.getText().toString());
        s.antConst = Converter.parseDoubleOrZero(c.antennaBinder.offsetEdit.getText().toString());
        s.interval = c.hardwareSpinner.getSelectedItemPosition();
        s.fixCheck = c.autoCheck.isChecked();
        s.basePosCheck = c.filterCheck.isChecked();
        s.jsurveyCheck = c.customCheck.isChecked();
        s.refPosNum = c.codeEdit.getText().toString();
        s.refPosName = c.tagEdit.getText().toString();
        s.refRecvName = c.heightInputEdit.getText().toString();
        s.refRecvNum = c.offsetInputEdit.getText().toString();
        s.refAntNum = c.noteEdit.getText().toString();
        s.refAntName = c.antennaBinderAlt.antennaEdit.getText().toString();
        s.refInterval = (float) Converter.parseDoubleOrZero(c.rangeEdit.getText().toString());
        s.refMinElevation = (short) Converter.parseIntOrZero(c.limitEdit.getText().toString());
        s.refAntBottom = Converter.parseDoubleOrZero(c.antennaBinderAlt.heightEdit.getText().toString());
        s.refAntConst = Converter.parseDoubleOrZero(c.antennaBinderAlt.offsetEdit.getText().toString());
        // A session whose file exists keeps the settings in its header: other settings under the
        // same name go to the next session (45A -> 45B)
        if (c.pendingWaypoint != null && session.equals(c.pendingWaypoint.session) && !c.pendingWaypoint.equalsSettings(s)) {
            s.session = SurveySettings.nextSessionId(session, false);
        }
        s.save(c.activity);
        // the main screen's session (its title, and the file the points and the map use) follows
        c.activity.surveySettings.load(c.activity);
        c.activity.setSessionTitle(s.session, s.getSurveyTypeIndex());
        c.dialog.dismiss();
    }
}
