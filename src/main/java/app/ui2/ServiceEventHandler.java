/*
 * Applies LiveData values from the location service to the main activity's views, dialogs and
 * service commands. onChanged casts each value according to kind and passes service events to
 * handleStatus. handleStatus reads integer codes from the event bundle and picks one action: a
 * snackbar, a receiver panel status, a waypoint dialog update, a receiver status dialog, or
 * follow-up service requests. Codes 3 and 101 share a tail that calls onReceiverDisconnected. That
 * tail can end the process if an earlier code 108 set dmpRequested.
 */
package app.ui2;

import android.app.AlertDialog;
import android.os.BaseBundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.DeferredAction;
import androidx.lifecycle.Observer;

import app.audio.DeviceState;
import app.audio.NavState;
import app.geo.BaseNavigationController;
import app.geo.DialogButtonClickListener;
import app.geo.TimedDialog;
import app.geo.WayPointDialog;
import app.gnss.LocationUpdate;
import app.survey.SurveySettings;

import message.ServiceEvent;

import java.util.Timer;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

import prefs.PrefStore;

import app.util.StringFormatter;

/**
 * One observer class serves several streams. kind 0 receives DeviceState, kind 1 receives
 * LocationUpdate, and any other kind receives ServiceEvent. In handleStatus, kind 2 has its own
 * table of codes and every other kind uses the default table.
 */
public final class ServiceEventHandler implements Observer<Object> {
    /**
     * Chooses the value type in onChanged and which code table handleStatus uses.
     */
    public final int kind;
    public final MainActivity activity;

    public ServiceEventHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * Both codes default to 0 when absent from the bundle, and 0 matches no listed case in either
     * table, so a bundle without codes returns with no action.
     */
    public final void handleStatus(ServiceEvent event) {
        String message;
        MainActivity mainActivity = this.activity;
        // text stays empty when ErrorMsg is absent, so an error then shows "Error occurred"
        // followed by a newline and nothing more.
        String text = "";
        switch (kind) {
            case 2:
                BaseBundle errorBundle = event.bundle;
                int code = errorBundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
                // 100 leads to the permission message, 104 and 204 to error snackbars, and every
                // other code is ignored.
                if (code != 100) {
                    if (code != 104) {
                        if (code != 204) {
                            return;
                        }
                        if (errorBundle.containsKey("ErrorMsg")) {
                            text = errorBundle.getString("ErrorMsg");
                        }
                        // 204 also shows the generic error message below
                        mainActivity.showSnackbar(text);
                    }
                    // For 104 this is the only snackbar; for 204 it follows the bare ErrorMsg
                    // snackbar.
                    if (errorBundle.containsKey("ErrorMsg")) {
                        text = errorBundle.getString("ErrorMsg");
                    }
                    mainActivity.showSnackbar("Error occurred\n" + text);
                    return;
                }
                // Nothing here clears requestingPermissions, so further 100 codes are ignored while it
                // stays true.
                if (mainActivity.requestingPermissions) {
                    return;
                }
                // The flag is set before the message is shown, so a second 100 arriving while it
                // is open does not show it again.
                mainActivity.requestingPermissions = true;
                MainActivity.showMessage(mainActivity, mainActivity.getString(R.string.error_mock_permission), new DeferredAction(12, this));
                return;
            default:
                BaseBundle statusBundle = event.bundle;
                int code1 = statusBundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
                int code2 = statusBundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
                // Code 3 only sets panel status 3, and 101 only shows the io_error snackbar; both
                // then continue into the disconnect tail at the end of this branch, while every
                // other code returns first.
                if (code1 != 3) {
                    // Unlike 3, code 12 updates the panel and returns without reaching the
                    // disconnect tail.
                    if (code1 == 12) {
                        mainActivity.receiverPanel.setBluetoothStatus(12, 0);
                        return;
                    }
                    if (code1 != 101) {
                        switch (code1) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 102:
                            case 205:
                                mainActivity.receiverPanel.setBluetoothStatus(code1, code2);
                                // Each of these status codes also resets idleTicks to 0.
                                mainActivity.statusViews.idleTicks = 0;
                                return;
                            case 103:
                                message = "BT name changed";
                                break;
                            case 105:
                                message = mainActivity.getString(R.string.init_error);
                                break;
                            case 108:
                                // 108 only records the request; the exit happens later in the
                                // disconnect tail after a 3 or 101.
                                mainActivity.dmpRequested = true;
                                return;
                            case 109:
                                // code2 is read as bits: bit value 2 adds the TCP line and 4 the
                                // USB line. For example, code2 6 passes "TCP Client\rUSB Serial\r"
                                // and " started" to StringFormatter.join; code2 0 passes the empty
                                // text.
                                if ((code2 & 2) > 0) {
                                    text = "TCP Client\r";
                                }
                                message = StringFormatter.join((code2 & 4) > 0 ? text.concat("USB Serial\r") : text, " started");
                                break;
                            case 119:
                                message = "\u2605\u2605\u2605\u3000ANTENNA SHORT DETECTED \u2605\u2605\u2605";
                                break;
                            case 122: {
                                // A code2 of 1 or more shows an error in the open waypoint dialog,
                                // if there is one; 0 or less takes the finish path.
                                if (code2 >= 1) {
                                    if (mainActivity.wayPointDialog != null) {
                                        String format = mainActivity.getString(R.string.wp_dlg_error_msg);
                                        // 1 and 2 pick their own formats, and any higher code2
                                        // keeps wp_dlg_error_msg; each format gets the waypoint
                                        // name as its single argument.
                                        if (code2 == 1) {
                                            format = "RTK is not Fixed, Point %s was not saved.";
                                        } else if (code2 == 2) {
                                            format = mainActivity.getString(R.string.basepos_diff_error);
                                        }
                                        WayPointDialog wayPointDialog = mainActivity.wayPointDialog;
                                        wayPointDialog.showError(String.format(format, wayPointDialog.settings.waypointName));
                                    }
                                } else {
                                    // Any exception from the marker update is swallowed, so the
                                    // dialog handling below still runs.
                                    try {
                                        if (mainActivity.mapType == 2) {
                                            BaseNavigationController navigation = mainActivity.mapController;
                                            if (navigation != null && navigation.showCurMarker) {
                                                navigation.setMarkerTarget(SurveySettings.buildGpxFileName(mainActivity, mainActivity.surveySettings.session), false);
                                            }
                                        }
                                    } catch (Exception unused) {
                                    }
                                    WayPointDialog wayPointDialog;
                                    // With PREF_WPLOG_AFTER_DIALOG on and a dialog open, the
                                    // dialog just closes. Otherwise an open dialog is switched to
                                    // its finished state with Yes and No buttons. With no dialog,
                                    // neither branch acts.
                                    if (PrefStore.getBoolean(PreferenceManager.getDefaultSharedPreferences(mainActivity),
                                            "PREF_WPLOG_AFTER_DIALOG", false) && (wayPointDialog = mainActivity.wayPointDialog) != null) {
                                        wayPointDialog.close();
                                    } else {
                                        WayPointDialog pending = mainActivity.wayPointDialog;
                                        if (pending != null) {
                                            // Cancelling the timer stops any further scheduled
                                            // tasks before the dialog is reworked.
                                            Timer timer = pending.timer;
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                            // The save and button changes run only when the dialog
                                            // object exists; the timer is cancelled either way.
                                            if (pending.dialog != null) {
                                                MainActivity owner = pending.activity;
                                                SurveySettings point = pending.settings;
                                                // The waypoint settings are saved here, before the
                                                // progress layout is hidden and the buttons are
                                                // shown.
                                                point.save(owner);
                                                pending.contentView.findViewById(R.id.lyProgress).setVisibility(View.GONE);
                                                Button noButton = pending.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                noButton.setVisibility(View.VISIBLE);
                                                noButton.setText("No");
                                                Button yesButton = pending.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                yesButton.setVisibility(View.VISIBLE);
                                                // Clears the focus listener and then gives Yes a new
                                                // click listener.
                                                yesButton.setOnFocusChangeListener(null);
                                                yesButton.setText("Yes");
                                                pending.messageText.setText(String.format(pending.dialog.getContext()
                                                        .getString(R.string.wp_dlg_finish_msg), point.waypointName));
                                                yesButton.setOnClickListener(new DialogButtonClickListener(pending, 3));
                                            }
                                        }
                                    }
                                }
                                // The reference is cleared for every code2, so a later 122 finds
                                // no dialog, and its error or finish handling does nothing.
                                mainActivity.wayPointDialog = null;
                                return;
                            }
                            case 126:
                                if (code2 == 1) {
                                    message = "Change reciever startup success!\n Please restart RECEIVER!";
                                } else {
                                    message = "Error! change reciever startup.";
                                }
                                break;
                            case 127:
                                message = "Selected function is not supported on reciever.(Moving base etc...)\r\n Please update recierver firmware";
                                break;
                            case 129:
                                if (code2 == 1) {
                                    message = "Change BT name suffix or stop bluetooth is successfull!";
                                } else {
                                    message = "Error! Change BT name suffix.";
                                }
                                break;
                            case 130:
                                if (code2 == 1) {
                                    message = "DMP compass offsets reset success!";
                                } else {
                                    message = "Error! Could not reset the DMP compass offsets.";
                                }
                                break;
                            case 203: {
                                // The service is read before branching and stored statically below
                                // for the later close request.
                                DrGPSLocationService service = mainActivity.locationService;
                                if (code2 == 1) {
                                    // only one receiver status dialog at a time
                                    if (TimedDialog.instance != null) {
                                        return;
                                    }
                                    TimedDialog timedDialog = new TimedDialog();
                                    timedDialog.dialog = null;
                                    Handler handler = timedDialog.handler = new Handler();
                                    timedDialog.delay = 0;
                                    timedDialog.message = "";
                                    Runnable tick = timedDialog.dismissTask = new DeferredAction(27, timedDialog);
                                    // The static instance is set before inflating. If inflating or
                                    // showing throws, the exception is swallowed and the instance
                                    // stays set, so later code2 1 events return early until a 2 or
                                    // 4 clears it.
                                    TimedDialog.instance = timedDialog;
                                    TimedDialog.locationService = service;
                                    try {
                                        View view = LayoutInflater.from(mainActivity)
                                                .inflate(R.layout.bluetooth_pause_dialog, null, false);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, 0);
                                        builder.setTitle("Receiver Status");
                                        timedDialog.messageView = (TextView) view.findViewById(R.id.txtMsg);
                                        builder.setView(view).setCancelable(false);
                                        String waitMessage = timedDialog.message = mainActivity.getString(R.string.wait_wifi_connected);
                                        timedDialog.messageView.setText(waitMessage);
                                        (timedDialog.dialog = builder.create()).show();
                                        // Posts dismissTask to run after 1000 ms on the handler
                                        // created for this dialog.
                                        handler.postDelayed(tick, 1000L);
                                    } catch (Exception unused) {
                                    }
                                } else {
                                    // Only code2 2 and 4 close the dialog; other values return
                                    // with no action.
                                    if (code2 != 2 && code2 != 4) {
                                        return;
                                    }
                                    TimedDialog timedDialog = TimedDialog.instance;
                                    if (timedDialog == null) {
                                        return;
                                    }
                                    timedDialog.dismiss();
                                    // Clearing the instance lets the next code2 1 open a new
                                    // dialog.
                                    TimedDialog.instance = null;
                                    try {
                                        // Checks the service saved when the dialog opened, not the
                                        // activity's current field.
                                        if (TimedDialog.locationService != null) {
                                            DrGPSLocationService.sendRequest(2);
                                        }
                                    } catch (Exception unused) {
                                    }
                                }
                                return;
                            }
                            case 1000: {
                                mainActivity.receiverPanel.setBluetoothStatus(1000, code2);
                                Window window = mainActivity.getWindow();
                                // Keeps the screen on while the receiver is connected.
                                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                // Connection state 2 is set before the follow-up requests, whether
                                // or not the service is bound.
                                mainActivity.setConnectionState(2);
                                if (mainActivity.locationService != null) {
                                    // The three messages depend on satellitesVisible, baselineVisible
                                    // and motionVisible. They are sent only while the service is
                                    // bound.
                                    DrGPSLocationService.sendRequest(!mainActivity.satellitesVisible ? 8192 : 128);
                                    DrGPSLocationService service = mainActivity.locationService;
                                    // sensorFlag is 1 when the baseline view is shown and 0
                                    // otherwise.
                                    int sensorFlag = mainActivity.baselineVisible ? 1 : 0;
                                    service.getClass();
                                    DrGPSLocationService.sendCommand(8388608, sensorFlag);
                                    DrGPSLocationService service2 = mainActivity.locationService;
                                    // Chooses between the two request values according to
                                    // motionVisible.
                                    int outputFlag = mainActivity.motionVisible ? 1048576 : 2097152;
                                    service2.getClass();
                                    DrGPSLocationService.sendRequest(outputFlag);
                                }
                                return;
                            }
                            // Codes 1001 to 1004 each show a fixed text in the shared snackbar
                            // call below.
                            case 1001:
                                message = "Can not connect to device";
                                break;
                            case 1002:
                                message = "No paired device";
                                break;
                            case 1003:
                                message = "Rf comm error";
                                break;
                            case 1004:
                                message = "Cancel Discovery error";
                                break;
                            default:
                                return;
                        }
                        mainActivity.showSnackbar(message);
                        return;
                    }
                    mainActivity.showSnackbar(mainActivity.getString(R.string.io_error));
                } else {
                    mainActivity.receiverPanel.setBluetoothStatus(3, 0);
                }
                // Reached only for code1 3 and 101.
                mainActivity.onReceiverDisconnected();
                // A non-zero code2 also shows the unable_worker_stop message.
                if (code2 != 0) {
                    MainActivity.showMessage(mainActivity, mainActivity.getString(R.string.unable_worker_stop), new DeferredAction(13, this));
                }
                // A dmpRequested flag set by an earlier 108 ends the whole process here, after the
                // disconnect handling.
                if (mainActivity.dmpRequested) {
                    System.exit(0);
                    return;
                }
                return;
        }
    }

    /**
     * value must match the type expected by kind: DeviceState for 0, LocationUpdate for 1, and
     * ServiceEvent for any other kind.
     */
    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                DeviceState deviceState = (DeviceState) value;
                // idle hides the motion switch and, through setReceiverMode, sets the receiver
                // mode for the rest of the screen.
                boolean idle = deviceState.nav.isIdle();
                boolean motionSupported = deviceState.hasFeature(8);
                NavState fixState = deviceState.nav;
                // The baseline switch is offered when the nav state is locating, fixed or
                // searching, when the receiver's base is enabled, or when the receiver is active
                // while connected.
                boolean baselineOffered = fixState.isLocating() || deviceState.receiver.baseEnabled || fixState.isFixed() || fixState.isSearching() || (deviceState.receiver.active && deviceState.connected);
                mainActivity.setReceiverMode(idle);
                mainActivity.statusViews.updateCoordinateLabels(mainActivity);
                // The motion switch shows only when the nav state is not idle and feature 8 is
                // present; when hidden, it is also unchecked and its value layout is gone.
                MainActivity.animateVisibility(mainActivity.motionSwitch, !idle && motionSupported);
                if (idle || !motionSupported) {
                    mainActivity.motionSwitch.setChecked(false);
                    mainActivity.findViewById(R.id.lyMotionValue).setVisibility(View.GONE);
                }
                MainActivity.animateVisibility(mainActivity.baselineSwitch, baselineOffered);
                // When the baseline is not offered, the switch is unchecked and the baseline
                // layout hidden.
                if (!baselineOffered) {
                    mainActivity.baselineSwitch.setChecked(false);
                    mainActivity.baseLineLayout.setVisibility(View.GONE);
                }
                // Called on every update, after the switch may have been unchecked above.
                mainActivity.onBaseLineBtnClick(mainActivity.baselineSwitch);
                return;
            case 1:
                mainActivity.onLocationChanged(((LocationUpdate) value).location);
                return;
            // Kind 2 and every other kind both pass the event to handleStatus, which picks the
            // table from kind.
            case 2:
                handleStatus((ServiceEvent) value);
                return;
            default:
                handleStatus((ServiceEvent) value);
                return;
        }
    }
}
