/*
 * Runs one deferred job for MainActivity, chosen by the action code. The jobs are: growing the
 * header spacer, requesting location updates, moving the map to the current fix, building and
 * showing the waypoint dialog, clearing status panels after idle ticks, sending a service request,
 * or reloading device settings. Most jobs read shared state from the static
 * DrGPSLocationService.appState. The map, waypoint and settings branches do nothing without a
 * bound locationService. The waypoint branch posts a DeferredAction one second later on every run,
 * and the settings branch may post a TaskRunnable 3.5 seconds later.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.DeferredAction;

import app.audio.DeviceState;
import app.audio.TrackingService;
import app.geo.SelectAllOnFocusListener;
import app.geo.ScreenPanel;
import app.geo.WayPointDialog;
import app.geo.SurveyInPanel;
import app.gnss.DisplayState;
import handlers.InputWatcher;
import app.listener.TaskRunnable;
import app.util.Converter;
import app.survey.SurveySettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

public final class DelayedTask implements Runnable {
	public final int action;
	public final MainActivity activity;

	public DelayedTask(final MainActivity activity, final int action) {
		super();
		this.action = action;
		this.activity = activity;
	}

	public final void run() {
		switch (this.action) {
		case 0:
			Space spcHeader = (Space) this.activity
					.findViewById(R.id.spcHeader);
			LinearLayout headerLayout = (LinearLayout) this.activity
					.findViewById(R.id.lyHeader);
			// The spacer is set to 105% of the header's current height, e.g. a 200 px header gives
			// 210 px. It only ever grows, so running this again never shrinks it.
			int headerHeight = (int) (headerLayout.getHeight() * 1.05);
			ViewGroup.LayoutParams layoutParams = spcHeader.getLayoutParams();
			if (layoutParams.height < headerHeight) {
				layoutParams.height = headerHeight;
				spcHeader.setLayoutParams(layoutParams);
			}
			break;
		case 1:
			this.activity.requestLocationUpdates();
			break;
		case 2:
			if (this.activity.locationService != null) {
				// currentFix may be null. The map is moved only when it is set.
				DisplayState displayState = DrGPSLocationService.appState.currentFix;
				if (displayState != null) {
					this.activity.setCurrentPosition(new LatLng(
							displayState.latitude, displayState.longitude));
				}
			}
			break;
		case 3:
			// The service must be bound and appState.started must be set; otherwise the else
			// branch shows a snackbar instead of the dialog.
			if (this.activity.locationService != null
					&& DrGPSLocationService.appState.started) {
				final WayPointDialog waypointDialog = new WayPointDialog();
				// wayPointDialog is set before the setup below runs.
				this.activity.wayPointDialog = waypointDialog;
				DrGPSLocationService service = this.activity.locationService;
				// The dialog is set up only once
				if (service != null && waypointDialog.activity == null) {
					waypointDialog.activity = this.activity;
					waypointDialog.service = service;
					SurveySettings settings = waypointDialog.settings;
					// Settings are loaded before any read of session, antConst, antMeasure,
					// waypointName or averageSeconds below.
					settings.load(this.activity);
					waypointDialog.contentView = LayoutInflater.from(waypointDialog.activity)
							.inflate(R.layout.waypoint_dialog, null, false);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							waypointDialog.activity, 0);
					builder.setIcon(R.drawable.add_point4);
					builder.setTitle(waypointDialog.activity
							.getString(R.string.dlg_waypoint_title));
					// The message area shows the name of this session's GPX file between blank
					// lines.
					File file = new File(SurveySettings.buildGpxFileName(
							waypointDialog.activity, settings.session));
					waypointDialog.messageText = (TextView) waypointDialog.contentView
							.findViewById(R.id.txtMsg);
					waypointDialog.messageText.setText("\n" + file.getName() + "\n");
					builder.setView(waypointDialog.contentView).setCancelable(false);
					waypointDialog.inputLayout = (LinearLayout) waypointDialog.contentView
							.findViewById(R.id.lyInput);
					waypointDialog.nameEdit = (EditText) waypointDialog.contentView
							.findViewById(R.id.waypointName);
					waypointDialog.pointNumberEdit = (EditText) waypointDialog.contentView
							.findViewById(R.id.edtPointNuber);
					waypointDialog.antennaBottomEdit = (EditText) waypointDialog.contentView
							.findViewById(R.id.antennaBottom);
					waypointDialog.antennaHeightText = (TextView) waypointDialog.contentView
							.findViewById(R.id.txtAntennaHeight);
					waypointDialog.antennaConstText = (TextView) waypointDialog.contentView
							.findViewById(R.id.txtAntennaConst);
					waypointDialog.timeSecEdit = (EditText) waypointDialog.contentView
							.findViewById(R.id.timesec);
					waypointDialog.averagingProgress = (ProgressBar) waypointDialog.contentView
							.findViewById(R.id.pb1);
					waypointDialog.searchProgress = (ProgressBar) waypointDialog.contentView
							.findViewById(R.id.progressBar1);
					waypointDialog.antennaConstText.setText(String.format("%.3f",
							Double.valueOf(settings.antConst)));
					// The watcher is attached before setText, so writing the initial antenna value
					// already passes through InputWatcher action 3.
					waypointDialog.antennaBottomEdit
							.addTextChangedListener(new InputWatcher(3, waypointDialog));
					waypointDialog.antennaBottomEdit.setText(String.format("%.3f",
							Double.valueOf(settings.antMeasure)));
					// Propose the next name from the last saved point
					String pointName = settings.waypointName;
					// Only a result above -1 changes the name, to namePrefix followed by that
					// number plus one; e.g. a result of 7 makes the proposed name end in 8.
					int number = WayPointDialog.trailingNumber(pointName);
					if (number > -1) {
						pointName = WayPointDialog.namePrefix(pointName)
								+ Integer.toString(number + 1);
					}
					// The empty-name fallback also sets number to 0, which the point-number branch
					// below depends on.
					if (pointName.equals("")) {
						pointName = "T1";
						number = 0;
					}
					waypointDialog.nameEdit.setText(pointName);
					// A non-zero parseIntOrZero result wins. Otherwise number+1 is used, so the
					// empty-name case proposes 1.
					int lastNumber = Converter.parseIntOrZero(settings.waypointName);
					if (lastNumber != 0) {
						waypointDialog.pointNumberEdit.setText(Integer
								.toString(lastNumber + 1));
					} else if (number >= 0) {
						waypointDialog.pointNumberEdit.setText(Integer
								.toString(number + 1));
					}
					waypointDialog.timeSecEdit
							.setOnFocusChangeListener(waypointDialog.timeFocusListener);
					waypointDialog.timeSecEdit.setText(Integer
							.toString(settings.averageSeconds));
					waypointDialog.autoNameButton = (ImageView) waypointDialog.contentView
							.findViewById(R.id.btnAutoName);
					// The auto-name button is enabled, and the fix's latitude and longitude are
					// copied into the dialog, only when a current fix exists.
					waypointDialog.autoNameButton.setEnabled(false);
					waypointDialog.autoNameButton
							.setOnClickListener(waypointDialog.autoNameClickListener);
					DisplayState position = DrGPSLocationService.appState.currentFix;
					if (position != null) {
						waypointDialog.latitude = position.latitude;
						waypointDialog.longitude = position.longitude;
						waypointDialog.autoNameButton.setEnabled(true);
					}
					// Cancel has no listener of its own. OK is added only when the connection
					// reports ready.
					builder.setNegativeButton("Cancel", null);
					if (DrGPSLocationService.appState.connection.isReady()) {
						builder.setPositiveButton("OK", null);
					}
					waypointDialog.dialog = builder.create();
					// A stored preference can make the dialog window transparent; this is applied
					// before show.
					if (PreferenceManager
							.getDefaultSharedPreferences(
									waypointDialog.activity.getApplicationContext())
							.getBoolean("VIEW_WPLOG_TRANSEPARENT", false)) {
						waypointDialog.dialog.getWindow().setBackgroundDrawableResource(
								android.R.color.transparent);
					}
					waypointDialog.dialog.show();
					// This focus listener is attached after show; requestFocus at the end then
					// causes a focus change that this listener receives.
					waypointDialog.nameEdit
							.setOnFocusChangeListener(new SelectAllOnFocusListener(
									waypointDialog, 1));
					// Setting the listener on the OK button after show replaces the dialog's
					// built-in handler, so OK no longer closes the dialog by itself. If attaching
					// fails, the error appears in yellow in the message area and the OK button is
					// hidden.
					try {
						waypointDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setOnClickListener(waypointDialog.okClickListener);
					} catch (Exception ex) {
						waypointDialog.showMessage("\nError!\n" + ex.getMessage());
						waypointDialog.messageText.setTextColor(Color.YELLOW);
						waypointDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setVisibility(View.GONE);
					}
					waypointDialog.nameEdit.requestFocus();
				}
			} else {
				this.activity
						.showSnackbar("Bluetooth connection is required to save waypoints.");
			}
			// This runs on both paths, so every run of action 3 posts a DeferredAction with code
			// 11 one second later on mainHandler.
			this.activity.mainHandler.postDelayed(new DeferredAction(11, this),
					1000L);
			break;
		case 4:
			final ScreenPanel screenPanel = this.activity.statusViews;
			// idleTicks only counts up here, so the panels are cleared only on the run that
			// reaches exactly 3.
			++screenPanel.idleTicks;
			if (screenPanel.idleTicks == 3) {
				screenPanel.clearValues();
				this.activity.skyPanel.clear();
				this.activity.receiverPanel.clear(false);
				this.activity.ntripPanel.clear();
				// The survey-in panel's texts are blanked, its active flag is cleared and it is
				// hidden.
				SurveyInPanel svinPanel = this.activity.svinPanel;
				svinPanel.statusText.setText("");
				svinPanel.timeText.setText("");
				svinPanel.accuracyText.setText("");
				svinPanel.active = false;
				svinPanel.layout.setVisibility(View.GONE);
			}
			break;
		case 5:
			// Clears the NTRIP panel's stopping flag, then sends request 32768. getClass() throws
			// NullPointerException if locationService is null, so this branch needs a bound
			// service.
			this.activity.ntripPanel.stopping = false;
			DrGPSLocationService locationService = this.activity.locationService;
			locationService.getClass();
			DrGPSLocationService.sendRequest(32768);
			break;
		default:
			if (this.activity.locationService != null) {
				// Reloads the settings and requests reconfiguration (flag 1) before checking whether
				// anything is still pending.
				TrackingService appState = DrGPSLocationService.appState;
				DeviceState settings = appState.settings;
				// Without a settings object there is no reload and no request 1.
				if (settings != null) {
					settings.reload();
					DrGPSLocationService.sendRequest(1);
				}
				locationService = this.activity.locationService;
				locationService.getClass();
				settings = DrGPSLocationService.appState.settings;
				// pending is read after reload, so the snackbar appears only if
				// applying left work outstanding.
				if (settings != null && settings.pending) {
					locationService = this.activity.locationService;
					locationService.getClass();
					// The snackbar is indefinite, so it stays until something dismisses it. It is
					// passed to a TaskRunnable with code 10 that runs 3.5 seconds later.
					if (DrGPSLocationService.appState.started) {
						Snackbar snackbar = Snackbar.make(this.activity.headerLayout,
								"Settings applying...", Snackbar.LENGTH_INDEFINITE);
						ViewGroup snackbarLayout = ((Snackbar.SnackbarLayout) snackbar.getView());
						ProgressBar progressBar = new ProgressBar(
								this.activity);
						progressBar.setBackgroundColor(289423424);
						snackbarLayout.addView(progressBar);
						snackbar.show();
						this.activity.mainHandler.postDelayed(new TaskRunnable(
								this, 10, snackbar), 3500L);
					}
				}
			}
			break;
		}
	}
}
