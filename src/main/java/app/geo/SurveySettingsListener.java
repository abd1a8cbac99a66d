/*
 * Commits the survey header dialog. It copies every field into the SurveySettings object, blanks
 * the reference station values for survey types without one, redraws the activity header and
 * writes the settings held by the waypoint list to default SharedPreferences. When the session
 * name changed and is not blank, it asks for a file named after the session. If one is resolved,
 * it moves the activity to that path, retitles it and hands the path back as the activity result.
 * Finally the waypoint list is marked modified and redrawn.
 */
package app.geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.survey.SurveySettings;
import app.util.Converter;
import gpx.WayPointList;
import data.FileListFragment;

import java.io.File;

import jp.garmerix.drgps.WayPointEditActivity;

public final class SurveySettingsListener implements DialogInterface.OnClickListener {

    /**
     * Source of the antenna spinner whose selected item becomes refAntName.
     */
    public final AntennaHeightUpdater antennaUpdater;
    public final SurveySettings settings;
    public final EditText sessionEdit;
    public final EditText workerEdit;
    public final Spinner typeSpinner;
    public final EditText receiverNameEdit;
    public final EditText receiverNumEdit;
    public final EditText antennaNumEdit;
    public final EditText refPosNumEdit;
    public final EditText refPosNameEdit;
    public final EditText refReceiverNameEdit;
    public final EditText refReceiverNumEdit;
    public final EditText refAntennaNumEdit;
    public final EditText refIntervalEdit;
    public final EditText refMinEleEdit;
    public final EditText antennaBottomEdit;
    public final EditText antennaConstEdit;
    public final TextView antennaHeightText;
    public final WayPointEditActivity activity;

    public SurveySettingsListener(AntennaHeightUpdater antennaUpdater, SurveySettings settings, EditText sessionEdit, EditText workerEdit, Spinner typeSpinner, EditText receiverNameEdit, EditText receiverNumEdit, EditText antennaNumEdit, EditText refPosNumEdit, EditText refPosNameEdit, EditText refReceiverNameEdit, EditText refReceiverNumEdit, EditText refAntennaNumEdit, EditText refIntervalEdit, EditText refMinEleEdit, EditText antennaBottomEdit, EditText antennaConstEdit, TextView antennaHeightText, WayPointEditActivity activity) {
        this.antennaUpdater = antennaUpdater;
        this.settings = settings;
        this.sessionEdit = sessionEdit;
        this.workerEdit = workerEdit;
        this.typeSpinner = typeSpinner;
        this.receiverNameEdit = receiverNameEdit;
        this.receiverNumEdit = receiverNumEdit;
        this.antennaNumEdit = antennaNumEdit;
        this.refPosNumEdit = refPosNumEdit;
        this.refPosNameEdit = refPosNameEdit;
        this.refReceiverNameEdit = refReceiverNameEdit;
        this.refReceiverNumEdit = refReceiverNumEdit;
        this.refAntennaNumEdit = refAntennaNumEdit;
        this.refIntervalEdit = refIntervalEdit;
        this.refMinEleEdit = refMinEleEdit;
        this.antennaBottomEdit = antennaBottomEdit;
        this.antennaConstEdit = antennaConstEdit;
        this.antennaHeightText = antennaHeightText;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SurveySettings settings = this.settings;
        // The comparison must run before the session field is overwritten below. Once true,
        // dirtyFlag stays true across later clicks.
        boolean dirty = settings.dirtyFlag;
        String session = settings.session;
        // Example: dirtyFlag false, stored session "A1" and typed "A2" give true; typing "A1" back
        // on a later click leaves it true.
        settings.dirtyFlag = dirty | !session.equals(this.sessionEdit.getText().toString());

        settings.workerName = this.workerEdit.getText().toString();
        settings.session = this.sessionEdit.getText().toString();
        settings.surveyType = (String) this.typeSpinner.getSelectedItem();
        settings.rcvName = this.receiverNameEdit.getText().toString();
        settings.rcvSerial = this.receiverNumEdit.getText().toString();
        settings.antNum = this.antennaNumEdit.getText().toString();
        settings.refPosNum = this.refPosNumEdit.getText().toString();
        settings.refPosName = this.refPosNameEdit.getText().toString();
        settings.refRecvName = this.refReceiverNameEdit.getText().toString();
        settings.refRecvNum = this.refReceiverNumEdit.getText().toString();
        settings.refAntNum = this.refAntennaNumEdit.getText().toString();
        // The interval is read as a float and the minimum elevation narrowed to short to match the
        // settings fields.
        settings.refInterval = Converter.parseFloat(this.refIntervalEdit.getText().toString());
        settings.refMinElevation = (short) Converter.parseIntOrZero(this.refMinEleEdit.getText().toString());
        settings.refAntBottom = Converter.parseDouble(this.antennaBottomEdit.getText().toString());
        settings.refAntConst = Converter.parseDouble(this.antennaConstEdit.getText().toString());
        // The total is read back from the height view rather than recomputed from the two fields
        // just parsed.
        settings.updateHeight(Converter.parseDouble(this.antennaHeightText.getText().toString()), false);
        // refAntName is set here but blanked again below for the survey types without a reference
        // station.
        settings.refAntName = (String) this.antennaUpdater.spinner.getSelectedItem();

        // these survey types clear the reference station fields
        if(settings.surveyType.equals("Network RTK") || settings.surveyType.equals("GNSS") || settings.surveyType.equals("ネットワーク型RTK")){
            settings.refRecvName = "";
            settings.refRecvNum = "";
            settings.refAntNum = "";
            settings.refAntName = "";
            settings.refMinElevation = 0;
            settings.refInterval = 0.0f;
            settings.refAntBottom = 0.0D;
            settings.refAntConst = 0.0D;
            settings.updateHeight(0.0D, false);
            if(settings.surveyType.equals("GNSS")){
                settings.refPosNum = "";
                settings.refPosName = "";
            }
        }

        this.activity.modified = true;
        // Refills the header view from the activity after the settings are updated.
        this.activity.fillHeader(this.activity.headerView);
        WayPointList waypoints = this.activity.waypoints;
        // Preferences are written from the waypoint list's settings, not from the settings field.
        // The rover antenna saved is antType, which this dialog does not edit.
        SurveySettings currentSettings = waypoints.getSettings();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplication()).edit();
        prefs.putString("SURVEY_RTK_TYPE", currentSettings.surveyType);
        prefs.putString("SURVEY_RTK_ANALYSISMODE", currentSettings.receiverModel);
        prefs.putInt("SURVEY_RTK_STARTNUMBER", currentSettings.startPointNumber);
        prefs.putString("SURVEY_ROVER_RECEIVER_NAME", currentSettings.rcvName);
        prefs.putString("SURVEY_ROVER_RECEIVER_NUM", currentSettings.rcvSerial);
        prefs.putString("SURVEY_ROVER_ANTENNA", currentSettings.antType);
        prefs.putString("SURVEY_REF_POSNUM", currentSettings.refPosNum);
        prefs.putString("SURVEY_REF_POSNAME", currentSettings.refPosName);
        prefs.putString("SURVEY_REF_RECEIVER_NUM", currentSettings.refRecvNum);
        prefs.putString("SURVEY_REF_RECEIVER_NAME", currentSettings.refRecvName);
        prefs.putString("SURVEY_REF_ANTENNA", currentSettings.refAntNum);
        prefs.putFloat("SURVEY_REF_DATA_INTEVAL", currentSettings.refInterval);
        prefs.putInt("SURVEY_REF_MIN_ELE", currentSettings.refMinElevation);
        // The total height is stored narrowed to float; commit writes synchronously and its result
        // is not checked.
        prefs.putFloat("SURVEY_REF_ANTENNA_HEIGHT", (float) currentSettings.getTotalHeight());
        prefs.commit();

        SurveySettings newSettings = waypoints.getSettings();
        // Example: session "   " trims to empty and skips renaming even when dirty.
        if (newSettings.dirtyFlag && !newSettings.session.trim().equals("")) {
            File file = new File(this.activity.filePath);
            // The requested child name is the session's file name, e.g. session "A1" asks for
            // "/A1_<year>_wpt.gpx".
            File sessionFile = FileListFragment.resolveChildFile(this.activity, file,
                    "/" + new File(SurveySettings.buildGpxFileName(this.activity, newSettings.session)).getName());
            String sessionName;

            if (sessionFile != null) {
                // The new path is stored before the title and result are set so the "filename"
                // extra carries it; -1 is Activity.RESULT_OK.
                this.activity.filePath = sessionFile.getPath();
                ActionBar actionBar = this.activity.getSupportActionBar();
                sessionName = sessionFile.getName();
                // show the new file name as the title
                actionBar.setTitle(sessionName);
                Intent result = new Intent();
                result.putExtra("filename", this.activity.filePath);
                this.activity.setResult(-1, result);
            } else {
                // When no file is resolved, the session name falls back to baseName and
                // dirtyFlag stays set.
                newSettings.session = this.activity.baseName;
            }
        }

        // The list adapter is told to redraw whether or not a new file was resolved.
        this.activity.modified = true;
        this.activity.waypointAdapter.notifyDataSetChanged();
    }
}
