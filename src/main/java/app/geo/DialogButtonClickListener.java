/*
 * Handles the buttons of a WayPointDialog, each instance acting by the mode fixed at construction.
 * Mode 0 disables the name field and both dialog buttons and starts a NearestPointFinder on the
 * dialog. Mode 1 reads the inputs into the dialog's SurveySettings, saves them, sends a waypoint
 * request to DrGPSLocationService and starts a timer that drives the averaging progress bar. Mode
 * 2 closes the dialog; any other mode opens WayPointEditActivity on the session's GPX file, then
 * closes the dialog.
 */
package app.geo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Timer;

import app.survey.SurveySettings;
import app.util.Converter;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.WayPointEditActivity;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final WayPointDialog owner;
    public final int mode;
    public DialogButtonClickListener(WayPointDialog owner, int mode) { this.mode = mode; this.owner = owner; }
    public final void onClick(View view) {
        switch ( mode ) {
        case 0:
            WayPointDialog owner = this.owner;
            owner.searchProgress.setVisibility(View.VISIBLE);
            owner.autoNameButton.setVisibility(View.GONE);
            owner.nameEdit.setEnabled(false);
            owner.positiveButton = owner.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The name field and both dialog buttons stay disabled while the finder runs, so the
            // dialog can't be confirmed or dismissed mid-search.
            owner.positiveButton.setEnabled(false);
            owner.negativeButton = owner.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            owner.negativeButton.setEnabled(false);
            NearestPointFinder finder = new NearestPointFinder();
            finder.nearestId = 0;
            finder.dialog = this.owner;
            finder.start();
            break;
        case 1:
            try {
                owner = this.owner;
                Dialog dialog = owner.dialog;
                SurveySettings waypoint = owner.settings;
                // validTime records whether the averaging time is valid.
                boolean validTime = false;
                // The keyboard is hidden only when a view in the dialog has focus, since that
                // view's window token is needed.
                if (dialog.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(owner.dialog.getCurrentFocus().getWindowToken(), 0);
                    }
                }
                waypoint.waypointName = owner.nameEdit.getText().toString();
                waypoint.waypointNumber = owner.pointNumberEdit.getText().toString();
                // A parse failure throws to the catch below, which shows the message and saves
                // nothing, though name and number are already set on the settings.
                waypoint.antMeasure = Converter.parseDouble(owner.antennaBottomEdit.getText().toString());
                waypoint.averageSeconds = Converter.parseInt(owner.timeSecEdit.getText().toString());
                // Accepts 1 to 600 seconds: 600 passes, while 0 and 601 fail.
                if (waypoint.averageSeconds > 0 && waypoint.averageSeconds < 601) {
                    validTime = true;
                }
                // With a bad time or an empty name the click changes nothing visible and the
                // dialog stays open for correction.
                if (validTime && !waypoint.waypointName.equals("")) {
                    waypoint.save(owner.activity);
                    owner.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                    owner.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    AlertDialog alertDialog = owner.dialog;
                    String dialogTitle = "Waypoint " + waypoint.waypointName;
                    alertDialog.setTitle(dialogTitle);
                    owner.messageText.setText("Waiting for positioning completion...");
                    int reqWayPoint = 65536;
                    DrGPSLocationService.sendRequest(reqWayPoint);

                    owner.contentView.findViewById(R.id.lyProgress).setVisibility(View.VISIBLE);
                    owner.inputLayout.setVisibility(View.GONE);

                    int averageSeconds = waypoint.averageSeconds;
                    // Long runs tick once a second, short ones ten times a second: 60 s gives a
                    // bar maximum of 60 and a 1000 ms period, 15 s gives 150 and 100 ms, and
                    // exactly 20 s still takes the fast path with 200 ticks.
                    int ticksPerSecond = averageSeconds > 20 ? 1 : 10;
                    owner.averagingProgress.setMax(averageSeconds * ticksPerSecond);

                    owner.timer = new Timer(true);
                    // The Handler is created on the thread running onClick, so the timer task can
                    // post work back to it; Timer(true) runs the task on a daemon thread.
                    Handler h = new Handler();
                    int delay = 1000 / ticksPerSecond;
                    owner.timer.schedule(new PositionTimerTask(this, h), delay, delay);
                }
                // Returns rather than falling through into case 2.
                return;
            } catch (Exception e) {
                owner = this.owner;
                StringBuilder sb = new StringBuilder();
                sb.append("\nError!\n");
                sb.append(e.getMessage());
                String errStr = sb.toString();
                owner.showError(errStr);
                return;
            }
        case 2:
            this.owner.close();
            break;
        default:
            owner = this.owner;
            Intent intent = new Intent(owner.dialog.getContext(), WayPointEditActivity.class);
            String fileName = SurveySettings.buildGpxFileName(owner.activity, owner.settings.session);
            intent.putExtra("filename", fileName);
            intent.putExtra("scrollToEnd", true);
            owner.dialog.getContext().startActivity(intent);
            owner.close();
        }
    }
}
