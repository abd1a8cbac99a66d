package app.geo;

import android.view.View;

import app.survey.SurveySettings;
import app.util.Converter;

import jp.garmerix.drgps.R;

/**
 * OK of the session settings dialog (SessionDialogController): the form goes into the dialog's
 * SurveySettings, which is saved to the preferences; the main screen's session follows, and the
 * dialog closes.
 */
public final class DialogListener implements View.OnClickListener {
    public final SessionDialogController owner;

    public DialogListener(SessionDialogController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        SessionDialogController c = owner;
        SurveySettings s = c.settings;
        String session = c.sessionText.getText().toString().trim();
        if (session.equals("")) {
            c.sessionText.requestFocus();
            return;
        }
        s.session = session;
        s.workerName = c.workerEdit.getText().toString();
        // the literals keep SurveySettings' == comparisons working
        switch (c.surveyTypeSpinner.getSelectedItemPosition()) {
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
        int method = c.observationTypeSpinner.getSelectedItemPosition();
        s.obsMethod = method >= 0 && method < methods.length ? methods[method] : "";
        s.rcvName = c.receiverNameEdit.getText().toString();
        s.rcvSerial = c.receiverSerialEdit.getText().toString();
        s.antType = c.antennaBinder.antennaEdit.getText().toString();
        s.antNum = c.antennaSerialEdit.getText().toString();
        s.antMeasure = Converter.parseDoubleOrZero(c.antennaBinder.heightEdit.getText().toString());
        s.antConst = Converter.parseDoubleOrZero(c.antennaBinder.offsetEdit.getText().toString());
        s.interval = c.intervalSpinner.getSelectedItemPosition();
        s.fixCheck = c.fixCheck.isChecked();
        s.basePosCheck = c.basePosCheck.isChecked();
        s.jsurveyCheck = c.publicSurveyCheck.isChecked();
        s.refPosNum = c.refPosNumEdit.getText().toString();
        s.refPosName = c.refPosNameEdit.getText().toString();
        s.refRecvName = c.refReceiverNameEdit.getText().toString();
        s.refRecvNum = c.refReceiverSerialEdit.getText().toString();
        s.refAntNum = c.refAntennaSerialEdit.getText().toString();
        s.refAntName = c.refAntennaBinder.antennaEdit.getText().toString();
        s.refInterval = (float) Converter.parseDoubleOrZero(c.refIntervalEdit.getText().toString());
        s.refMinElevation = (short) Converter.parseIntOrZero(c.refMinEleEdit.getText().toString());
        s.refAntBottom = Converter.parseDoubleOrZero(c.refAntennaBinder.heightEdit.getText().toString());
        s.refAntConst = Converter.parseDoubleOrZero(c.refAntennaBinder.offsetEdit.getText().toString());
        // A session whose file exists keeps the settings in its header: other settings under the
        // same name go to the next session (45A -> 45B)
        if (c.existingSettings != null && session.equals(c.existingSettings.session) && !c.existingSettings.equalsSettings(s)) {
            s.session = SurveySettings.nextSessionId(session, false);
        }
        s.save(c.activity);
        // the main screen's session (its title, and the file the points and the map use) follows
        c.activity.surveySettings.load(c.activity);
        c.activity.setSessionTitle(s.session, s.getSurveyTypeIndex());
        c.dialog.dismiss();
    }
}
