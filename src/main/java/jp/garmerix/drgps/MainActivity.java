/*
 * Drives the main screen of a GNSS receiver app. It switches panels on and off, lets the user pick
 * a Bluetooth receiver, hosts a Google or osmdroid map through a BaseNavigationController, and
 * relays menu actions to other activities or to DrGPSLocationService through its static
 * sendRequest and sendCommand calls. Call order matters. onCreate binds views into the shared
 * panel objects and asks for permissions, and while requestingPermissions is set, onStart and
 * onResume skip their work and onRequestPermissionsResult does it instead. startMonitoring builds
 * the device list and starts location updates and a poll timer, and onPause cancels them. onStop
 * unbinds the service and saves the view toggles to preferences that onCreate reads back.
 */
package jp.garmerix.drgps;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.activity.FirmwareHost;

import app.ble.DeviceEntry;
import app.ble.BleScanCallback;

import app.bt.BluetoothState;

import app.compat.AppInfo;

import app.audio.DeviceState;
import app.device.BaseStationState;
import app.device.LocationPermissions;

import app.firmware.FirmwareUpdate;

import app.geo.AntennaSpinnerBinder;
import app.geo.BaseNavigationController;
import app.geo.DownloadCallback;
import app.geo.DownloadDialog;
import app.geo.NavigationController;
import app.geo.MapHost;
import app.geo.CubeRenderer;
import app.geo.NtripPanel;
import app.geo.OsmNavigationController;
import app.geo.SurveyInHost;
import app.geo.SatellitePanel;
import app.geo.SatellitePanelTask;
import app.geo.ScreenPanel;
import app.geo.StatusPanel;
import app.geo.StatusViewObserver;
import app.geo.TimedDialog;
import app.geo.TrackNavigationController;
import app.geo.WayPointDialog;
import app.geo.SessionDialogController;
import app.geo.SurveyInPanel;

import app.gnss.AttitudeMessage;
import app.gnss.GnssDecoder;
import app.gnss.SatelliteSummary;

import app.maps.MapClickListener;
import app.maps.MapReadyListener;

import androidx.core.internal.view.SupportMenu;
import androidx.core.view.MenuCompat;

import com.google.android.material.snackbar.Snackbar;

import org.osmdroid.config.Configuration;

import app.overlay.MapManager;

import com.google.android.gms.common.GoogleApiAvailability;

import prefs.PrefStore;

import app.session.SessionSelectListener;

import app.survey.GeoidModel;
import app.survey.SemidynamicFiles;
import app.survey.SurveySettings;

import app.util.StringFormatter;

import app.ui.MultiEventHandler;

import app.ui2.BoundServiceConnection;
import app.ui2.CenterPosition;
import app.ui2.ConfirmClickListener;
import app.ui2.DialogClickListener;
import app.ui2.ExitClickListener;
import app.ui2.MainLongClickListener;
import app.ui2.MainScrollListener;
import app.ui2.DelayedTask;
import app.ui2.SearchCloseListener;
import app.ui2.MarkerQueryListener;
import app.ui2.TaskTimer;
import app.ui2.SatelliteAdapter;
import app.ui2.ServiceEventHandler;
import app.ui2.ActionClickListener;
import app.ui2.VisibilityAnimListener;

import app.upload.FileUpload;

import app.widget.CoordinateFieldUpdater;
import app.widget.DeviceFoundListener;
import app.widget.DmpOffsetListener;
import handlers.FocusHandler;
import app.widget.SpinnerSelectListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;
import jp.garmerix.drgps.view.BarGraph;
import jp.garmerix.drgps.view.CompassView;
import jp.garmerix.drgps.view.LevelView;
import jp.garmerix.drgps.view.LockableScrollView;
import jp.garmerix.drgps.view.NonScrollListView;
import jp.garmerix.drgps.view.SkyView;

/**
 * メイン画面のActivity
 * ただし、中身はViewの切り替えと、他Activityへのリレーが中心
 */
public class MainActivity extends FirmwareHost implements SurveyInHost, LocationListener, AdapterView.OnItemSelectedListener,
		SeekBar.OnSeekBarChangeListener, MapReadyListener, MapClickListener, MapHost, View.OnLongClickListener, DownloadCallback {
	/**
	 * Runtime permissions requested in onCreate, whose loop walks exactly five entries by index.
	 * onRequestPermissionsResult maps each granted name to a bit in permissionFlags: the two
	 * Bluetooth names set bit 1, the two location names set bit 2 and the storage name sets bit 4.
	 */
	public static final String[] PERMS = { "android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" };
	/**
	 * True from the end of startMonitoring until onPause. It is static, so every instance of the
	 * activity shares it. switchMapType and the map spinner branch of onItemSelected read it to
	 * decide whether a newly built map controller must be started and resumed at once, and
	 * onLocationChanged forwards it to the controller.
	 */
	public static boolean isActive = false;
	public Switch motionSwitch;
	public Switch ntripSwitch;
	public Switch baselineSwitch;
	public WayPointDialog wayPointDialog;
	public Switch traceLogSwitch;
	public LinearLayout deviceSelectLayout;
	public String copyrightUrl;
	public LinearLayout statusLayout;
	public LinearLayout satellitesLayout;
	public LinearLayout receiverLayout;
	public LinearLayout changeToBaseLayout;
	public LinearLayout baseLineLayout;
	/**
	 * Records which raw log start was requested while the coordinate dialog is open: 1 for the
	 * receiver's own log and 33 for the SD card log.
	 */
	public int pendingLogCommand;
	public LinearLayout mbBaseLineLayout;
	public LinearLayout creditLayout;
	public SeekBar latSeekBar;
	public SeekBar lonSeekBar;
	public LinearLayout headerLayout;
	public CompassView orientationCompass;
	public CompassView headCompass;
	public FrameLayout mapContainer;
	public Spinner deviceSpinner;
	public boolean autoConnect;
	public Spinner mapSpinner;
	public Button startButton;
	public LockableScrollView statusScroll;
	public FloatingActionButton mainFab;
	public FloatingActionButton secondFab;
	public Intent serviceIntent;
	public boolean isServiceBound;
	public LocationManager LocMan;
	public TextView deviceNameText;
	public TextView latLonText;
	public Switch versionSwitch;
	public boolean satellitesVisible = true;
	/**
	 * The field starts as true, but onCreate reloads it from preferences with a default of false,
	 * so on a first run the receiver panel starts hidden.
	 */
	public boolean versionVisible = true;
	public boolean baselineVisible = false;
	public final ScreenPanel statusViews = new ScreenPanel();
	public final SatellitePanel skyPanel;
	public final StatusPanel receiverPanel;
	public final NtripPanel ntripPanel;
	public final SurveyInPanel svinPanel;
	public boolean motionVisible;
	/**
	 * Null when the map type is 0 ("No map") and before switchMapType has built a controller. Each
	 * map type change builds a new controller and destroys the old one.
	 */
	public BaseNavigationController mapController;
	/**
	 * Starts at -1 so that the first switchMapType call, even for type 0, gets past its same-type
	 * check and sets the map views' visibility. The values in use are 0 for no map, 1 for Google
	 * and 2 for OSM, which match the map spinner positions.
	 */
	public byte mapType;
	/**
	 * Bit set of permission groups: 1 for Bluetooth, 2 for location and 4 for storage. onCreate
	 * sets all three (7) when nothing had to be requested. refreshDeviceList does nothing unless
	 * bit 1 is set.
	 */
	public int permissionFlags;
	/**
	 * Read from the FACTORY_BLE_USE preference in startMonitoring. It chooses between a BLE scan
	 * and the list of bonded classic devices in refreshDeviceList, and onReceiverDisconnected
	 * rescans only when it is set.
	 */
	public boolean useBle;
	public final SurveySettings surveySettings;
	/**
	 * setMapLocked resets this to 0 whenever it hides the action bar.
	 */
	public int actionBarScrollState;
	public final MainScrollListener scrollListener;
	public final MultiEventHandler accountPicker;
	/**
	 * Bundle restored from the MapViewBundleKey entry in onCreate. switchMapType writes the
	 * outgoing controller's state into it and passes it to the next controller's onCreate.
	 */
	public Bundle mapViewState;
	public boolean baseModeDisabled;
	public boolean mapLocked;
	/**
	 * DeviceEntry list kept index-aligned with the device spinner's adapter. Entry 0 is a
	 * placeholder for "None", and onItemSelected fetches the entry at the selected spinner
	 * position, so adding to one without the other shifts every later lookup.
	 */
	public final ArrayList devices;
	/**
	 * Time of the last device list rebuild in milliseconds, used as a 2-second throttle by
	 * refreshDeviceList.
	 */
	public long lastScanTime;
	public FirmwareUpdate firmwareCommand;
	public FileUpload fileUploader;
	public final Handler mainHandler;
	/**
	 * Set in onCreate when a permission request goes out. It is cleared by
	 * onRequestPermissionsResult, or by an activity result with request code 100. While it is set,
	 * onStart, onResume and updateLocationRequests skip their service and location work.
	 */
	public boolean requestingPermissions;
	/**
	 * 1 after requestLocationUpdates has registered this activity with LocMan and 0 after the
	 * registration is removed. requestLocationUpdates and onPause check it before calling
	 * removeUpdates.
	 */
	public int locationRequestState;
	/**
	 * onAddPoint ignores further clicks while this is true.
	 */
	public boolean addingPoint;
	public final CenterPosition centerPoint;
	/**
	 * Action mode for track editing. clearTrace and onChangeToBaseButtonClick finish it, and while
	 * it is non-null, onLocationChanged does not pass fixes to the map.
	 */
	public ActionMode trackActionMode;
	/**
	 * Re-entry guard for onSessionEditClick. It is set at the start and cleared at the end of the
	 * same call.
	 */
	public boolean sessionEditing;
	public boolean logControlVisible;
	public final Handler handler;
	public final DelayedTask refreshTask;
	/**
	 * Daemon timer created by startMonitoring and cancelled and cleared in onPause. A non-null
	 * value tells startMonitoring that it has already run since the last pause.
	 */
	public Timer pollTimer;
	public final ServiceEventHandler gpsTask;
	public boolean dmpRequested;
	public final ServiceEventHandler logTask;
	public final ServiceEventHandler ntripTask;
	public final ServiceEventHandler startupTask;
	public DrGPSLocationService locationService;
	public final BoundServiceConnection svrconn;

	/**
	 * Builds the panel helper objects before any view exists. Their view fields are filled in
	 * later by onCreate, so nothing built here may touch the layout.
	 */
	public MainActivity() {
		SatellitePanel satellitePanel = new SatellitePanel();
		satellitePanel.adapter = null;
		// SatellitePanelTask, StatusViewObserver, ServiceEventHandler and DelayedTask are each
		// built several times with different integer arguments. The integer is the only thing that
		// tells those instances of one class apart.
		satellitePanel.listTask = new SatellitePanelTask(satellitePanel, 0);
		satellitePanel.skyTask = new SatellitePanelTask(satellitePanel, 1);
		satellitePanel.lastStatus = null;
		satellitePanel.listClearTask = new SatellitePanelTask(satellitePanel, 2);
		satellitePanel.skyClearTask = new SatellitePanelTask(satellitePanel, 3);
		// Initial elevation mask of the satellite panel, 15.0.
		satellitePanel.elevationMask = 15.0F;
		skyPanel = satellitePanel;
		StatusPanel statusPanel = new StatusPanel();
		statusPanel.controlTask = new StatusViewObserver(statusPanel, 0);
		statusPanel.rateTask = new StatusViewObserver(statusPanel, 1);
		statusPanel.versionTask = new StatusViewObserver(statusPanel, 2);
		statusPanel.deviceInfoTask = new StatusViewObserver(statusPanel, 3);
		statusPanel.powerModeTask = new StatusViewObserver(statusPanel, 4);
		statusPanel.firstUpdate = true;
		receiverPanel = statusPanel;
		NtripPanel ntrip = new NtripPanel();
		ntrip.iconRes = android.R.drawable.ic_media_pause;
		ntrip.stopping = false;
		ntrip.retryCount = 0;
		ntrip.updateTask = new MultiEventHandler(16, ntrip);
		ntripPanel = ntrip;
		SurveyInPanel svin = new SurveyInPanel();
		svin.active = false;
		svin.host = null;
		svin.updateTask = new MultiEventHandler(18, svin);
		svinPanel = svin;
		motionVisible = false;
		mapController = null;
		mapType = -1;
		permissionFlags = 0;
		useBle = false;
		surveySettings = new SurveySettings(null);
		actionBarScrollState = 0;
		scrollListener = new MainScrollListener(this);
		accountPicker = new MultiEventHandler(11);
		mapViewState = null;
		baseModeDisabled = false;
		mapLocked = false;
		devices = new ArrayList<>();
		lastScanTime = 0L;
		firmwareCommand = null;
		fileUploader = null;
		// Both handlers are created on the thread that constructs the activity and post to its
		// looper. mainHandler serves the settings return and onAddPoint. handler serves NTRIP
		// control, the GPS provider event and startMonitoring.
		mainHandler = new Handler();
		requestingPermissions = false;
		locationRequestState = 0;
		addingPoint = false;
		centerPoint = new CenterPosition(this);
		trackActionMode = null;
		sessionEditing = false;
		logControlVisible = false;
		handler = new Handler();
		refreshTask = new DelayedTask(this, 4);
		pollTimer = null;
		gpsTask = new ServiceEventHandler(this, 0);
		dmpRequested = false;
		logTask = new ServiceEventHandler(this, 1);
		ntripTask = new ServiceEventHandler(this, 2);
		startupTask = new ServiceEventHandler(this, 3);
		locationService = null;
		svrconn = new BoundServiceConnection(this, 0);
	}

	/**
	 * Shows a one-button alert whose OK listener is built with onOk. Any exception while building
	 * or showing the dialog is swallowed, so the caller gets no error when the dialog cannot be
	 * shown.
	 */
	public static void showMessage(MainActivity activity, String message, androidx.activity.DeferredAction onOk) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message).setPositiveButton("OK", new DialogClickListener(activity, 0, onOk));
			builder.show();
		} catch (Exception e) {}
	}

	/**
	 * Hiding only fades alpha to 0 and leaves the end of the animation to VisibilityAnimListener.
	 * Showing sets VISIBLE before fading in, because a view that is gone or invisible would not
	 * show the fade.
	 */
	public static void animateVisibility(View view, boolean visible) {
		if (!visible) {
			view.animate().alpha(0.0F).setListener(new VisibilityAnimListener(view, 0)).start();
		} else {
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1.0F).setListener(new VisibilityAnimListener(view, 1)).start();
		}
	}

	/**
	 * Registers or removes location updates to match the current state. It is re-run whenever the
	 * map controller, receiver mode or permissions change.
	 */
	public final void updateLocationRequests() {
		if (!requestingPermissions) {
			try {
				if (LocMan != null) {
					// Any set bit among the low four location permission flags is enough. Updates
					// are requested only when a map exists and is not in receiver mode. Every
					// other case removes them and resets locationRequestState. Failures from
					// LocMan are reported in a snackbar.
					if ((LocationPermissions.getLocationFlags(this) & 0xf) > 0) {
						BaseNavigationController controller = this.mapController;
						if (controller != null && !controller.receiverMode) {
							requestLocationUpdates();
						} else {
							locationRequestState = 0;
							LocMan.removeUpdates(this);
						}
					} else {
						locationRequestState = 0;
						LocMan.removeUpdates(this);
					}
				}
			} catch (Exception e) {
				showSnackbar("requestLocationUpdates Faild\n" + e.getMessage());
			}
		}
		// This runs even while permissions are pending, so the header always shows the stored
		// receiver name.
		deviceNameText.setText(getPairedDeviceName());
	}

	/**
	 * Returns the screen to its idle state after the receiver link is lost. It unbinds, shows the
	 * Start controls (connection state 0), clears every panel, leaves receiver mode and drops the
	 * keep-screen-on flag. A running upload or firmware update is cancelled and its reference
	 * cleared, so the next connection starts without one.
	 */
	public final void onReceiverDisconnected() {
		unbindLocationService();
		setConnectionState(0);
		clearStatusViews(true);
		// The static pendingRefresh flag is cleared before refresh runs on the disconnected panel.
		if (StatusPanel.pendingRefresh) {
			StatusPanel.pendingRefresh = false;
		}
		receiverPanel.refresh();
		setReceiverMode(false);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		FileUpload uploader = fileUploader;
		if (uploader != null) {
			uploader.cancel();
		}
		fileUploader = null;
		FirmwareUpdate command = this.firmwareCommand;
		if (command != null) {
			command.cancel();
		}
		this.firmwareCommand = null;
		WayPointDialog dialog = wayPointDialog;
		if (dialog != null) {
			dialog.showError(String.format("Error.\nReceiver connection was lost", dialog.settings.waypointName));
		}
		// With BLE the device list is scanned again, subject to the 2-second throttle in
		// refreshDeviceList.
		if (useBle) {
			refreshDeviceList();
		}
	}

	/**
	 * Dismisses and clears the shared TimedDialog even when no service is bound.
	 */
	public final void unbindLocationService() {
		TimedDialog dialog = TimedDialog.instance;
		if (dialog != null) {
			dialog.dismiss();
			TimedDialog.instance = null;
		}
		// bindLocationService sets isServiceBound as soon as bindService is called, not when the
		// connection arrives. So this unbind runs whenever a bind was requested.
		if (isServiceBound) {
			BoundServiceConnection connection = svrconn;
			if (connection != null) {
				if (locationService != null) {
					// The service's GPS activity flag is switched off before unbinding, but only
					// when a service object was received.
					DrGPSLocationService.setGpsActive(false);
				}
				unbindService(connection);
			}
			isServiceBound = false;
			clearStatusViews(true);
		}
	}

	/**
	 * Returns the stored receiver name, or a built-in default name when none was saved.
	 * bindLocationService binds only when the result is not empty, so only an explicitly stored
	 * empty name blocks binding.
	 */
	public final String getPairedDeviceName() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		if (prefs.contains("BluetoothPairedName")) {
			return prefs.getString("BluetoothPairedName", "DROGGER-GPS");
		}
		return "DROGGER-GPS";
	}

	/**
	 * Re-reads three view preferences and applies them. It runs from onCreate, from onResume and
	 * after the settings screen returns.
	 */
	public final void applyViewSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		View view;
		int color;
		if (prefs.getBoolean("VIEW_HEADER_TRANSEPARENT", false)) {
			view = headerLayout;
			// Alpha 0xA0 leaves the header partly see-through over the scrolled content, while the
			// other branch uses the same grey fully opaque.
			color = 0xA0202020;
		} else {
			view = headerLayout;
			color = 0xFF202020;
		}
		view.setBackgroundColor(color);
		if (prefs.getBoolean("VIEW_AUTO_ACTIONBAR_HIDE", false)) {
			// Auto-hiding the action bar works through scroll events, so turning the option off
			// detaches the listener.
			statusScroll.setOnScrollChangeListener(scrollListener);
		} else {
			statusScroll.setOnScrollChangeListener(null);
		}
		applySystemBars();
	}

	/**
	 * Rebuilds the receiver spinner, either from a BLE scan or from the bonded classic devices. It
	 * keeps the adapter and the devices list in step.
	 */
	public final void refreshDeviceList() {
		ArrayList devices = this.devices;
		// Needs the Bluetooth permission bit. Without it the spinner is left as it is.
		if ((permissionFlags & 1) > 0) {
			try {
				// Allows at most one rebuild per 2000 ms. A call 1500 ms after the last rebuild
				// returns without touching the spinner, while a call at 2500 ms rebuilds it.
				if (System.currentTimeMillis() - lastScanTime < 2000L) {
					return;
				}
				lastScanTime = System.currentTimeMillis();
				// A new adapter is installed on every rebuild, so entries from earlier scans go
				// away with the old one.
				ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
				deviceSpinner.setAdapter(adapter);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				// Position 0 is always "None", paired with a placeholder DeviceEntry. devices and
				// the adapter must stay index-aligned, because onItemSelected looks up devices by
				// spinner position.
				adapter.add("None");
				devices.clear();
				devices.add(new DeviceEntry());
				// In BLE mode a scanner is given the listed name fragments as namePrefixes,
				// together with the same adapter and devices list so that its results stay
				// index-aligned. DeviceFoundListener is set as the end-of-scan callback.
				if (useBle) {
					com.google.android.material.datepicker.BleScanner scanner = new com.google.android.material.datepicker.BleScanner();
					scanner.handler = new Handler();
					scanner.scanCallback = new BleScanCallback(scanner);
					scanner.timeout = new androidx.activity.DeferredAction(29, scanner);
					ArrayList names = new ArrayList<>();
					names.add("DG-PRO1RWS");
					names.add("RWS.");
					names.add("RZS.D");
					names.add("RZS.DC");
					DeviceFoundListener listener = new DeviceFoundListener(this, 9, adapter);
					scanner.bluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
					scanner.namePrefixes = names;
					scanner.adapter = adapter;
					scanner.devices = devices;
					scanner.onScanEnd = listener;
					scanner.setScanning(true);
				} else {
					// Classic mode lists bonded devices instead. It skips unnamed devices and
					// names containing a fixed fragment, and gives each added name a DeviceEntry
					// holding only its address, so adapter position i matches devices.get(i).
					BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					if (defaultAdapter != null) {
						for (BluetoothDevice device : defaultAdapter.getBondedDevices()) {
							String name = device.getName();
							if (name != null && name.indexOf("DROGGER-00") == -1) {
								adapter.add(name);
								DeviceEntry entry = new DeviceEntry();
								entry.address = device.getAddress();
								devices.add(entry);
								adapter.notifyDataSetChanged();
							}
						}
					}
					// Only the bonded-device path preselects the stored receiver here.
					selectPairedDevice();
				}
				deviceSpinner.setOnItemSelectedListener(this);
			} catch (SecurityException e) {
				// On newer Android versions, reading the adapter or the bonded devices without the
				// Bluetooth connect permission throws SecurityException, and the user gets this
				// toast instead of a list.
				Toast.makeText(this, "The app does not have access to Bluetooth. \nPlease add access rights.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Moves the map target to position unless base mode is disabled. Any exception, for example a
	 * missing view, is ignored.
	 */
	public final void setCurrentPosition(LatLng position) {
		try {
			if (!baseModeDisabled) {
				NavigationController control = this.mapController;
				if (control != null) {
					control.setTarget(position);
				}
				BaseNavigationController controller = this.mapController;
				if (controller != null && !controller.isNavigating()) {
					// The coordinate text is replaced only while the map is not navigating. It has
					// eight decimals with CRLF between latitude and longitude, for example
					// 35.12345678 on one line and 139.12345678 on the next.
					latLonText.setText(String.format("%.8f\r\n%.8f", position.latitude, position.longitude));
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Expects mapController to be set, and switchMapType calls it only after installing a
	 * controller. The find-marker button shows only when the map is not navigating, not editing
	 * and has at least one target loaded.
	 */
	public final void updateFindMarkerButton() {
		ImageButton button = (ImageButton) findViewById(R.id.btnFindMarker);
		BaseNavigationController controller = this.mapController;
		button.setVisibility(!controller.isNavigating() && controller.targetList.size() > 0 && !this.mapController.isEditing() ? View.VISIBLE : View.GONE);
	}

	public final void setSessionTitle(String sessionName, int surveyType) {
		String[] surveyTypes = getResources().getStringArray(R.array.spnSurveyTypes);
		TextView sessionText = (TextView) findViewById(R.id.txtSession);
		// 基準点測量の種別名は先頭6文字を省いて表示する
		if (surveyTypes[surveyType].indexOf("\u57fa\u6e96\u70b9\u6e2c\u91cf") != -1) {
			String title = surveyTypes[surveyType];
			surveyTypes[surveyType] = title.substring(6, title.length());
		}
		// surveyType indexes the survey type string array directly. Types whose name contains the
		// fixed substring lose their first six characters, so a 10-character name keeps its last
		// 4. The title is the session name followed by the type. The selected state is what
		// TextView needs before it scrolls a marquee.
		sessionText.setText(StringFormatter.startWith(sessionName, " ").append(surveyTypes[surveyType]).toString());
		sessionText.setSelected(true);
	}

	/**
	 * Re-registers with LocMan and drops any earlier registration first, so the activity is never
	 * registered twice.
	 */
	public final void requestLocationUpdates() {
		if (locationRequestState > 0) {
			LocMan.removeUpdates(this);
		}
		// The condition groups as (API 31 or later and no gps provider) or (location flag bit 1
		// clear). Either case uses the fused provider, and otherwise gps is used. Both ask for
		// every update, with zero minimum time and zero minimum distance.
		if (Build.VERSION.SDK_INT >= 31 && !LocMan.hasProvider("gps") || (LocationPermissions.getLocationFlags(this) & 1) == 0) {
			LocMan.requestLocationUpdates("fused", 0L, 0.0F, this);
		} else {
			LocMan.requestLocationUpdates("gps", 0L, 0.0F, this);
		}
		locationRequestState = 1;
	}

	/**
	 * changed is computed before the controller is updated, so location requests are re-evaluated
	 * only on a real switch. Passing true while the map is already in receiver mode only forwards
	 * the same value again.
	 */
	public final void setReceiverMode(boolean enabled) {
		BaseNavigationController controller = this.mapController;
		boolean changed = false;
		if (controller != null && controller.receiverMode != enabled) {
			changed = true;
		}
		if (controller != null) {
			controller.setReceiverMode(enabled);
		}
		if (changed) {
			updateLocationRequests();
		}
	}

	/**
	 * Stores, for each selected axis, an offset that cancels the receiver's current attitude
	 * reading, then tells the service to apply the offsets. Without a bound service or an attitude
	 * message nothing happens.
	 */
	public final void saveDmpOffsets(boolean compass, boolean pitch, boolean roll) {
		if (locationService != null) {
			AttitudeMessage attitude = DrGPSLocationService.appState.attitude;
			if (attitude != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Attitude values are divided by 100000 before use, so a yaw of 9000000 becomes
				// 90.0.
				long heading = attitude.yaw;
				long rollValue = attitude.roll;
				long pitchValue = attitude.pitch;
				String pitchText = "0";
				if (compass) {
					float current = (float) PrefStore.getDouble(prefs, "PREF_COMPASS_OFFSET");
					// The new offset is the negative of the reading minus the stored offset, and a
					// stored offset outside ±360 counts as 0. For example, yaw 90.0 with a stored
					// 10.0 gives -80.0. Only the compass result is wrapped: below -180 it gains
					// 360, so yaw 270.0 with a stored 0 gives -270 and then 90.
					float offset = -(heading / 100000.0F - (current > 360.0F || current < -360.0F ? 0.0F : current));
					double value = offset < -180.0F ? offset + 360.0F : offset;
					String text = "0";
					try {
						// Offsets are stored as strings because they are read back through
						// PrefStore.getDouble. If the conversion fails, "0" is written instead.
						text = Double.toString(value);
					} catch (Exception e) {}
					editor.putString("PREF_COMPASS_OFFSET", text);
				}
				if (roll) {
					float current = (float) PrefStore.getDouble(prefs, "PREF_ROLL_OFFSET");
					// Roll and pitch use the same formula as the compass but without the wrap.
					double value = -(rollValue / 100000.0F - (current > 360.0F || current < -360.0F ? 0.0F : current));
					String text = "0";
					try {
						text = Double.toString(value);
					} catch (Exception e) {}
					editor.putString("PREF_ROLL_OFFSET", text);
				}
				if (pitch) {
					float current = (float) PrefStore.getDouble(prefs, "PREF_PITCH_OFFSET");
					double value = -(pitchValue / 100000.0F - (!(current > 360.0F) && !(current < -360.0F) ? current : 0.0F));
					try {
						pitchText = Double.toString(value);
					} catch (Exception e) {}
					editor.putString("PREF_PITCH_OFFSET", pitchText);
				}
				// commit writes synchronously, so the new offsets are stored before the command
				// below is sent.
				editor.commit();
				// One command covers every selected axis, and it is skipped when no axis was
				// chosen.
				if ((compass || roll || pitch) && locationService != null) {
					DrGPSLocationService.sendCommand(4194304, 1);
				}
			}
		}
	}

	/**
	 * Chooses the spinner entry to preselect. An exact match with the stored name or stored
	 * address wins, and if several entries match, the last one wins. Otherwise a candidate
	 * containing a known model fragment is used. Otherwise entry 1 is chosen when the list holds
	 * exactly one device and its name contains a further fragment. Otherwise "None" at position 0
	 * is chosen. Exceptions leave the selection unchanged.
	 */
	public final void selectPairedDevice() {
		try {
			String pairedName = getPairedDeviceName();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
			boolean contains = prefs.contains("BluetoothPairedAddress");
			String pairedAddress = "";
			if (contains) {
				pairedAddress = prefs.getString("BluetoothPairedAddress", "");
			}
			ArrayAdapter adapter = (ArrayAdapter) deviceSpinner.getAdapter();
			int selected = -1;
			int candidate = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				String name = (String) adapter.getItem(i);
				if (!pairedName.equals(name)) {
					// The first four fragments count only while no candidate has been found, while
					// the last two replace the candidate each time they match, so a later entry
					// with one of those wins. candidate stays 0 when nothing matches, and 0 is
					// also the position of "None".
					if (candidate == 0 && name.indexOf("RWS.") >= 0 || candidate == 0 && name.indexOf("RZS.D") >= 0
							|| candidate == 0 && name.indexOf("RZS.DC") >= 0 || candidate == 0 && name.indexOf("DROGGER-GPS") >= 0
							|| name.indexOf("DG-PRO1RW") >= 0 || name.indexOf("DG-PRO1S") >= 0) {
						candidate = i;
						continue;
					}
					// A name that is neither the stored name nor a candidate is also compared with
					// the stored address before it is skipped.
					if (!pairedAddress.equals(name)) {
						continue;
					}
				}
				selected = i;
			}
			// Example: for the entries None, an unrelated name and a name with a listed fragment,
			// no exact match exists, so candidate 2 is selected.
			if (selected == -1) {
				if (candidate != 0) {
					deviceSpinner.setSelection(candidate);
				} else if (adapter.getCount() == 2 && ((String) adapter.getItem(1)).indexOf("RNBT-") >= 0) {
					deviceSpinner.setSelection(1);
				} else {
					deviceSpinner.setSelection(0);
				}
			} else if (selected != -1) {
				deviceSpinner.setSelection(selected);
			}
		} catch (Exception e) {}
	}

	/**
	 * Locks or unlocks the map. Locking turns off follow mode, clears the trace, may hide the
	 * action bar and stops the status area from scrolling.
	 */
	public final void setMapLocked(boolean locked) {
		LinearLayout header = (LinearLayout) findViewById(R.id.lyHeader);
		int top = motionSwitch.getTop();
		// Scrolls so that the bottom of the motion switch lines up with the bottom of the header.
		// With a switch top of 800, a height of 60 and a header height of 120, the scroll target
		// is 740.
		statusScroll.scrollTo(0, motionSwitch.getMeasuredHeight() + top - header.getHeight());
		NavigationController control = this.mapController;
		if (control != null) {
			// Follow mode is the inverse of the lock, so a locked map stops recentering on new
			// fixes.
			control.setFollowEnabled(!locked);
		}
		if (locked) {
			// Locking starts from an empty trace, and if auto-hide is on it also hides the action
			// bar and resets the scroll state.
			clearTrace();
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("VIEW_AUTO_ACTIONBAR_HIDE", false)) {
				androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
				actionBarScrollState = 0;
			}
		}
		// Scrolling stays disabled for as long as the map is locked, so drags reach the map
		// instead of the scroll view.
		statusScroll.setScrollingEnabled(!locked);
	}

	/**
	 * Prefixes the message with the app title. Nothing is shown before onCreate has found the
	 * header layout.
	 */
	public final void showSnackbar(String message) {
		LinearLayout layout = headerLayout;
		if (layout != null) {
			Snackbar.make(layout, getString(R.string.app_title) + " " + message, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies one of three screen states. 1 hides the Start button after a manual Stop and shows
	 * the device name. 0 is idle, with Start and the device picker. 2 is connecting or connected,
	 * with Stop and the status area.
	 */
	public final void setConnectionState(int state) {
		if (state == 1) {
			startButton.setVisibility(View.INVISIBLE);
			deviceSpinner.setVisibility(View.GONE);
			deviceSelectLayout.setVisibility(View.GONE);
			deviceNameText.setVisibility(View.VISIBLE);
			statusLayout.setVisibility(View.VISIBLE);
		} else {
			StatusPanel panel = this.receiverPanel;
			if (state == 0) {
				startButton.setVisibility(View.VISIBLE);
				deviceSpinner.setVisibility(View.VISIBLE);
				deviceSelectLayout.setVisibility(View.VISIBLE);
				deviceNameText.setVisibility(View.GONE);
				startButton.setText("Start");
				statusLayout.setVisibility(View.INVISIBLE);
				panel.setConnected(false);
			} else if (state == 2) {
				startButton.setVisibility(View.VISIBLE);
				deviceSpinner.setVisibility(View.GONE);
				deviceSelectLayout.setVisibility(View.GONE);
				deviceNameText.setVisibility(View.VISIBLE);
				startButton.setText("Stop");
				statusLayout.setVisibility(View.VISIBLE);
				panel.setConnected(true);
			}
		}
		// Whenever Start is showing, it is enabled only if a Bluetooth adapter exists and is
		// switched on.
		if (startButton.getVisibility() == View.VISIBLE && startButton.getText().toString().equals("Start")) {
			BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
			startButton.setEnabled(defaultAdapter != null && defaultAdapter.isEnabled());
		}
	}

	/**
	 * Dispatches results by the request code each launcher used: 10 for settings, 1001 for the
	 * layer list and 1002 for the waypoint picker.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 is the settings screen opened by onBtnSettingClick. The receiver panel
		// and the coordinate labels are refreshed because the settings may have changed them.
		if (requestCode == 10) {
			receiverPanel.refresh();
			statusViews.updateCoordinateLabels(this);
			// The geoid model is downloaded when heights use it and it is missing or of the wrong size.
			if (statusViews.coordinateConverter.geoConfig.geoidEnabled && !GeoidModel.isGeoidFileReady(this)) {
				new DownloadDialog().start(this, this);
			}
			DelayedTask task = new DelayedTask(this, 6);
			// After settings return, panels and view settings are re-applied. A DelayedTask is also
			// queued 500 ms later.
			mainHandler.postDelayed(task, 500L);
			applyViewSettings();
		} else if (requestCode == 100) {
			// Request code 100 only ends the pending permission state.
			requestingPermissions = false;
		} else if (requestCode == 1001) {
			// Request code 1001 is the layer list opened by onLayerEditClick, and the map reloads
			// its layers afterwards.
			mapController.reloadLayers();
		} else if (requestCode == 1002 && resultCode == RESULT_OK) {
			// Request code 1002 is the picker opened by context item 301. The returned file name
			// is added as a target, and a load failure is reported in a snackbar.
			if (data != null && data.hasExtra("filename")) {
				try {
					mapController.addTarget(data.getStringExtra("filename"), true);
				} catch (Exception e) {
					showSnackbar("Waypoint load Faild\n" + e.getMessage());
				}
			}
		} else if ((requestCode != 1004 || resultCode != RESULT_OK) && requestCode == 1005 && resultCode == RESULT_OK) {
			MultiEventHandler picker = this.accountPicker;
			if (data != null && data.getExtras() != null && data.getStringExtra("authAccount") != null) {
				StringFormatter.requireValue(picker.target);
				throw null;
			}
		}
	}

	/**
	 * Turns the current fix into a fixed base position. It closes any open track action mode,
	 * stores the position and the shown ellipsoid height as fixed coordinates with antenna height
	 * 0 and survey-in off, and sends the service a request whose value depends on the P2P check
	 * box.
	 */
	public void onChangeToBaseButtonClick(View view) {
		if (mapController == null) {
			return;
		}
		ActionMode mode = trackActionMode;
		if (mode != null) {
			mode.finish();
		}
		LatLng position = mapController.getCurrentPosition();
		if (locationService != null && position != null) {
			ScreenPanel views = this.statusViews;
			String height = views.ellipsoidHeightView.getText().toString();
			// Empty height text, or a latitude or longitude of exactly 0, counts as no valid fix
			// and falls through to the error snackbar.
			if (!height.equals("")) {
				double latitude = position.latitude;
				if (latitude != 0.0) {
					double longitude = position.longitude;
					if (longitude != 0.0) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.edit();
						editor.putString("PREF_TMODE_LAT", String.format("%.8f", latitude));
						editor.putString("PREF_TMODE_LON", String.format("%.8f", longitude));
						editor.putString("PREF_TMODE_HEIGHT", height);
						editor.putString("PREF_TMMODE_ANT_HEIGHT", "0");
						editor.putBoolean("PREF_SURVEYIN_MODE", false);
						byte fixQuality = views.gpsMode;
						// The displayed fix mode is saved as position info by this mapping: 3
						// gives "0", 2 gives "3", 1 gives "1" and any other value gives "2".
						editor.putString("PREF_TMODE_POS_INFO", fixQuality != 3 ? fixQuality == 2 ? "3" : fixQuality == 1 ? "1" : "2" : "0");
						editor.commit();
						// Two fixed request values, chosen by whether the P2P check box is ticked.
						int command = ((CheckBox) findViewById(R.id.chkP2P)).isChecked() ? 4096 : 2048;
						DrGPSLocationService.sendRequest(command);
						setReceiverMode(true);
						changeToBaseLayout.setVisibility(View.GONE);
						return;
					}
				}
			}
		}
		showSnackbar("Error! Invalid current position.");
	}

	/**
	 * Handles the map FAB's context menu built in onCreateContextMenu, with item ids 301 to 305.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			// Item 301 opens DataActivity in mode 1002 as a picker, and the chosen file arrives in
			// onActivityResult.
			case 301: {
				Intent intent = new Intent(this, DataActivity.class);
				intent.putExtra("mode", 1002);
				startActivityForResult(intent, 1002);
				return true;
			}
			// Item 302 clears the targets by adding an empty name, and failures are ignored.
			case 302:
				try {
					this.mapController.addTarget("", false);
				} catch (Exception e) {}
				return true;
			// Item 303 toggles its own check mark, because Android does not toggle checkable
			// context items itself. When checked it targets the session's GPX file. When unchecked
			// it hides the current marker, clears the target name and loads an empty navigation
			// list.
			case 303: {
				boolean checked = !item.isChecked();
				item.setChecked(checked);
				try {
					if (checked) {
						this.mapController.setMarkerTarget(SurveySettings.buildGpxFileName(this, surveySettings.session), true);
						break;
					}
					BaseNavigationController controller = this.mapController;
					controller.showCurMarker = false;
					controller.targetName = "";
					controller.navList.load("", false);
					controller.onTargetChanged(false);
					break;
				} catch (Exception e) {
					break;
				}
			}
			// Item 304 shows the change-to-base row only when the receiver can act as an RTK base
			// or a moving base and its base station is not already active. When the peer is
			// locked, P2P is unchecked and disabled.
			case 304:
				if (locationService != null) {
					DeviceState state = DrGPSLocationService.appState.settings;
					if (state != null) {
						View layout = changeToBaseLayout;
						boolean rtkBase = state.rtkBaseCapable;
						BaseStationState baseStation = state.baseStation;
						layout.setVisibility(!rtkBase && !state.movingBaseCapable || baseStation.isActive() ? View.GONE : View.VISIBLE);
						if (changeToBaseLayout.getVisibility() == View.VISIBLE) {
							CheckBox p2pCheck = (CheckBox) findViewById(R.id.chkP2P);
							if (baseStation.peerLocked) {
								p2pCheck.setChecked(false);
							}
							p2pCheck.setEnabled(!baseStation.peerLocked);
						}
					}
				}
				break;
			// Item 305 toggles auto zoom during navigation.
			case 305: {
				boolean checked = !item.isChecked();
				item.setChecked(checked);
				this.mapController.setNaviAutoZoom(checked);
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Finds and wires every view into the panel objects, restores view toggles and the map type
	 * from preferences, and checks runtime permissions. The outcome of that check decides whether
	 * onStart and onResume or onRequestPermissionsResult start the service work.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows disk and network work on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		Context applicationContext = getApplicationContext();
		try {
			// osmdroid's configuration is loaded from the default preferences before switchMapType
			// builds any osmdroid MapView. A failure is ignored.
			Configuration.getInstance().load(applicationContext, PreferenceManager.getDefaultSharedPreferences(applicationContext));
		} catch (Exception e) {}
		setContentView(R.layout.activity_main);
		getWindow().getDecorView().getSystemUiVisibility();
		GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
		int availability = checker.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		// Any result other than 0 from the Play services check shows its error dialog, and the
		// screen is built either way.
		if (availability != 0) {
			checker.showErrorDialogFragment(this, availability, 21, null);
		}
		deviceSelectLayout = (LinearLayout) findViewById(R.id.lyDeviceSelect);
		deviceNameText = (TextView) findViewById(R.id.txtDeviceName);
		deviceSpinner = (Spinner) findViewById(R.id.spnDevices);
		mapSpinner = (Spinner) findViewById(R.id.spnMap);
		// The spinner positions 0, 1 and 2 are the map types that switchMapType understands.
		ArrayAdapter mapAdapter = new ArrayAdapter<>(this, R.layout.map_spinner_item);
		mapAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mapAdapter.add("No map");
		mapAdapter.add("Google");
		mapAdapter.add("OSM");
		mapSpinner.setAdapter(mapAdapter);
		mapSpinner.setOnItemSelectedListener(this);
		startButton = (Button) findViewById(R.id.start_button);
		changeToBaseLayout = (LinearLayout) findViewById(R.id.lyChangeToBase);
		statusScroll = (LockableScrollView) findViewById(R.id.layStatus);
		statusLayout = (LinearLayout) findViewById(R.id.lyStatus);
		satellitesLayout = (LinearLayout) findViewById(R.id.lySatellites);
		receiverLayout = (LinearLayout) findViewById(R.id.lyReceiver);
		headerLayout = (LinearLayout) findViewById(R.id.lyHeader);
		baseLineLayout = (LinearLayout) findViewById(R.id.lyBaseLine);
		mbBaseLineLayout = (LinearLayout) findViewById(R.id.lyMbBaseLine);
		latSeekBar = (SeekBar) findViewById(R.id.sbLat);
		lonSeekBar = (SeekBar) findViewById(R.id.sbLon);
		mainFab = (FloatingActionButton) findViewById(R.id.fab);
		(secondFab = (FloatingActionButton) findViewById(R.id.fab2)).setOnLongClickListener(this);
		((TextView) findViewById(R.id.txtCreditlink))
				.setText(Html.fromHtml(getString(R.string.open_street_map)));
		((LevelView) findViewById(R.id.levelView)).setOnLongClickListener(new MainLongClickListener(this));
		creditLayout = (LinearLayout) findViewById(R.id.lyCredit);
		latLonText = (TextView) findViewById(R.id.txtLatLon);
		orientationCompass = (CompassView) findViewById(R.id.ortCompass);
		headCompass = (CompassView) findViewById(R.id.headCompass);
		ntripSwitch = (Switch) findViewById(R.id.swNtrip);
		// The 3D motion view is a GLSurfaceView added in code. RENDERMODE_WHEN_DIRTY makes it draw
		// only when a render is requested instead of continuously.
		ViewGroup motionGroup = (ViewGroup) findViewById(R.id.lyMotionView);
		GLSurfaceView surface = new GLSurfaceView(this);
		CubeRenderer renderer = new CubeRenderer();
		renderer.model = new MultiEventHandler(15);
		surface.setRenderer(renderer);
		surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		motionGroup.addView(surface);
		LevelView levelView = (LevelView) findViewById(R.id.levelView);
		// Fills the shared ScreenPanel with its views. updateCoordinateLabels just below already
		// uses them, so these assignments must come first.
		ScreenPanel views = this.statusViews;
		views.glView = surface;
		views.sensorAngles = renderer;
		views.levelView = levelView;
		views.titleView = (TextView) findViewById(R.id.txtNaviTitle);
		views.dateView = (TextView) findViewById(R.id.txtTime);
		views.latitudeLabel = (TextView) findViewById(R.id.txtLatTitle);
		views.longitudeLabel = (TextView) findViewById(R.id.txtLonTitle);
		views.altitudeLabel = (TextView) findViewById(R.id.txtAltitudeTitle);
		views.latitudeView = (TextView) findViewById(R.id.txtLatitude);
		views.longitudeView = (TextView) findViewById(R.id.txtLongitude);
		views.ellipsoidHeightView = (TextView) findViewById(R.id.txtEllipsoid);
		views.altitudeValueView = (TextView) findViewById(R.id.txtAltitude);
		views.speedKmhView = (TextView) findViewById(R.id.txtSpeed);
		views.accuracyView = (TextView) findViewById(R.id.txtAccuracy);
		views.dopView = (TextView) findViewById(R.id.txtDop);
		TextView ellipsoidTitleText = (TextView) findViewById(R.id.txtEllipsoidTitle);
		views.bearingView = (TextView) findViewById(R.id.txtBearing);
		views.velocityView = (TextView) findViewById(R.id.txtBearingAcc);
		views.fixStatusView = (TextView) findViewById(R.id.txtFixtype);
		views.satelliteCountView = (TextView) findViewById(R.id.txtUsedSatellites);
		views.compassPanel = (LinearLayout) findViewById(R.id.lyMotionValue);
		views.compassView = (CompassView) findViewById(R.id.headCompass);
		views.yawView = (TextView) findViewById(R.id.txtHead);
		views.rollView = (TextView) findViewById(R.id.txtRoll);
		views.pitchView = (TextView) findViewById(R.id.txtPitch);
		views.holdStatusView = (TextView) findViewById(R.id.txtDmpOffset);
		views.fixModeView = (TextView) findViewById(R.id.txtFixMode);
		views.defaultTextColor = views.pitchView.getTextColors();
		views.baselinePanel = (LinearLayout) findViewById(R.id.lyBaseLine);
		views.mbBaselinePanel = (LinearLayout) findViewById(R.id.lyMbBaseLine);
		views.relNorthView = (TextView) findViewById(R.id.txtRelPosN);
		views.relEastView = (TextView) findViewById(R.id.txtRelPosE);
		views.relDownView = (TextView) findViewById(R.id.txtRelPosD);
		views.lengthView = (TextView) findViewById(R.id.txtRelPosLen);
		views.headingView = (TextView) findViewById(R.id.txtRelPosHead);
		views.mbRelNorthView = (TextView) findViewById(R.id.txtMbRelPosN);
		views.mbRelEastView = (TextView) findViewById(R.id.txtMbRelPosE);
		views.mbRelDownView = (TextView) findViewById(R.id.txtMbRelPosD);
		views.mbLengthView = (TextView) findViewById(R.id.txtMbRelPosLen);
		views.mbHeadingView = (TextView) findViewById(R.id.txtMbRelPosHead);
		views.descriptionView = (TextView) findViewById(R.id.txtRelStatus);
		views.headingAccView = (TextView) findViewById(R.id.txtRelPosHeadAcc);
		views.fixCountView = (TextView) findViewById(R.id.txtRelMsg);
		LinearLayout mbMsgTotalLayout = (LinearLayout) findViewById(R.id.lyMbMsgTotal);
		LinearLayout mbFixModeLayout = (LinearLayout) findViewById(R.id.lyMbFixMode);
		LinearLayout mbHeadAccLayout = (LinearLayout) findViewById(R.id.lyMbHeadAcc);
		// The two shared colour spans are green in slot 0 and yellow in slot 1.
		ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.GREEN);
		ForegroundColorSpan[] spans = views.colorSpans;
		spans[0] = greenSpan;
		ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.YELLOW);
		spans[1] = yellowSpan;
		views.updateCoordinateLabels(this);
		SatellitePanel satellites = this.skyPanel;
		satellites.listView = (NonScrollListView) findViewById(R.id.lstSatellites);
		satellites.skyView = (SkyView) findViewById(R.id.skyView);
		SatelliteAdapter satelliteAdapter = new SatelliteAdapter();
		satelliteAdapter.decoder = new GnssDecoder();
		satelliteAdapter.summary = new SatelliteSummary();
		// The span table has five rows of five. Rows 0 to 3 are replaced by fresh arrays with
		// slots 1 to 4 filled, while slot 0 of those rows and all five slots of row 4 stay null.
		ForegroundColorSpan[][] spanTable = satelliteAdapter.spans = new ForegroundColorSpan[5][5];
		satelliteAdapter.builder = new SpannableStringBuilder();
		satelliteAdapter.usedCounts = new int[4];
		satelliteAdapter.visibleCounts = new int[4];
		satelliteAdapter.trackedCounts = new int[4];
		satelliteAdapter.inflater = (LayoutInflater) getSystemService("layout_inflater");
		spanTable[0] = null;
		for (int i = 0; i < 4; i++) {
			satelliteAdapter.spans[i] = new ForegroundColorSpan[5];
		}
		for (int i = 0; i < 4; i++) {
			satelliteAdapter.spans[i][1] = new ForegroundColorSpan(Color.GREEN);
			satelliteAdapter.spans[i][2] = new ForegroundColorSpan(Color.RED);
			satelliteAdapter.spans[i][3] = new ForegroundColorSpan(Color.YELLOW);
			satelliteAdapter.spans[i][4] = new ForegroundColorSpan(8388608);
		}
		satellites.adapter = satelliteAdapter;
		satellites.listView.setAdapter(satelliteAdapter);
		StatusPanel panel = this.receiverPanel;
		panel.updateRateCaption = (TextView) findViewById(R.id.txtUpdateRateCaption);
		panel.updateRateText = (TextView) findViewById(R.id.txtUpdateRate);
		panel.powerModeText = (TextView) findViewById(R.id.txtPowerMode);
		panel.swVerText = (TextView) findViewById(R.id.txtSwVer);
		panel.hwVerText = (TextView) findViewById(R.id.txtHwVer);
		panel.extInfoText = (TextView) findViewById(R.id.txtExtInfo);
		panel.mockModeText = (TextView) findViewById(R.id.txtMockMode);
		panel.loggingText = (TextView) findViewById(R.id.txtLogginng);
		panel.powerModeLayout = (LinearLayout) findViewById(R.id.lyPowerMode);
		panel.msgNumLayout = (LinearLayout) findViewById(R.id.lyMsgNum);
		panel.msgNumText = (TextView) findViewById(R.id.txtMsgNum);
		panel.availableBar = (BarGraph) findViewById(R.id.barAvailable);
		panel.devFuncText = (TextView) findViewById(R.id.txtDevFunc);
		panel.btStatusLayout = (LinearLayout) findViewById(R.id.lyBtStatus);
		panel.btStatusText = (TextView) findViewById(R.id.txtBtStatus);
		panel.btStatusImage = (ImageView) findViewById(R.id.imgBtStatus);
		panel.wifiDmpInfoText = (TextView) findViewById(R.id.txtWifiDmpInfo);
		LinearLayout monitoringModeLayout = (LinearLayout) findViewById(R.id.lyMonitoringMode);
		panel.monitoringModeText = (TextView) findViewById(R.id.txtMonitoringMode);
		panel.logSdLayout = (LinearLayout) findViewById(R.id.lyLogSD);
		panel.rawLogStatText = (TextView) findViewById(R.id.txtRawLogStat);
		panel.nmeaLogStatText = (TextView) findViewById(R.id.txtNmeaLogStat);
		panel.rawLogStatSdText = (TextView) findViewById(R.id.txtRawLogStatSD);
		panel.nmeaLogStatSdText = (TextView) findViewById(R.id.txtNmeaLogStatSD);
		panel.rawLogLayout = (LinearLayout) findViewById(R.id.lyRawLog);
		panel.nmeaButton = (ImageView) findViewById(R.id.nmeaButton);
		panel.nmeaButtonSd = (ImageView) findViewById(R.id.nmeaButtonSD);
		panel.rawDataImage = (ImageView) findViewById(R.id.imgRowData);
		panel.rawDataImageSd = (ImageView) findViewById(R.id.imgRowDataSD);
		panel.monitoringModeText.setText("");
		panel.availableBar.setMax(2048);
		panel.availableBar.setRText("Full");
		panel.defaultTextColors = panel.updateRateCaption.getTextColors();
		panel.setConnected(false);
		panel.refresh();
		// Each log button group is initialised twice, with true and with false, the same flag that
		// the SD and non-SD log handlers pass.
		panel.updateRawLogButtons(true);
		panel.updateNmeaLogButtons(true);
		panel.updateRawLogButtons(false);
		panel.updateNmeaLogButtons(false);
		NtripPanel ntrip = ntripPanel;
		ntrip.scrollView = (LockableScrollView) findViewById(R.id.layStatus);
		ntrip.traceLogLayout = (LinearLayout) findViewById(R.id.lyTraceLog);
		ntrip.typeText = (TextView) findViewById(R.id.txtNtripType);
		ntrip.localAddrText = (TextView) findViewById(R.id.txtNtripLocalAddr);
		ntrip.hostText = (TextView) findViewById(R.id.txtNtripHost);
		ntrip.mountPointText = (TextView) findViewById(R.id.txtNtripMountPoint);
		ntrip.statusText = (TextView) findViewById(R.id.txtNtripStatus);
		ntrip.localAddressLayout = (LinearLayout) findViewById(R.id.lyLoacalAddress);
		ntrip.hostLayout = (LinearLayout) findViewById(R.id.lyNtripHost);
		ntrip.mountPointLayout = (LinearLayout) findViewById(R.id.lyNtripMountPoint);
		ntrip.stateText = (TextView) findViewById(R.id.txtNtripState);
		ntrip.msgRateText = (TextView) findViewById(R.id.txtNtripMsgRate);
		(ntrip.ntripSwitch = (Switch) findViewById(R.id.swNtrip)).setOnClickListener(ntrip);
		ntrip.errorLayout = (LinearLayout) findViewById(R.id.lyNtripError);
		(ntrip.errorText = (TextView) findViewById(R.id.txtNtripError)).setTextColor(Color.RED);
		ntrip.ntripLayout = (LinearLayout) findViewById(R.id.lyNtrip);
		ntrip.wifiSsidLayout = (LinearLayout) findViewById(R.id.lyWiFiSSID);
		ntrip.wifiSsidText = (TextView) findViewById(R.id.txtWiFiSSID);
		ntrip.progressBar = (ProgressBar) findViewById(R.id.pgSmall);
		(ntrip.controlButton = (ImageButton) findViewById(R.id.btnServiceControl)).setImageResource(ntrip.iconRes);
		// The control button's tag holds the current icon id, and onNtripControl reads it to tell
		// a stop from a start.
		ntrip.controlButton.setTag(ntrip.iconRes);
		SurveyInPanel svin = this.svinPanel;
		// The survey-in panel gets this activity as its host before its views are attached.
		svin.host = this;
		svin.layout = (LinearLayout) findViewById(R.id.lySvin);
		svin.statusText = (TextView) findViewById(R.id.txtSvinStatus);
		svin.timeText = (TextView) findViewById(R.id.txtSvinTime);
		svin.accuracyText = (TextView) findViewById(R.id.txtSvinAcc);
		svin.active = false;
		traceLogSwitch = (Switch) findViewById(R.id.swTraceLog);
		versionSwitch = (Switch) findViewById(R.id.swVersion);
		(motionSwitch = (Switch) findViewById(R.id.swMotion)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.lyMotionValue)).setVisibility(View.GONE);
		baselineSwitch = (Switch) findViewById(R.id.swBaseline);
		TextView versionText = (TextView) findViewById(R.id.txtVersion);
		serviceIntent = new Intent(this, DrGPSLocationService.class);
		// The map container below is sized to 400 scaled pixels, so its height follows the user's
		// font scale.
		LocMan = (LocationManager) getSystemService("location");
		(mapContainer = (FrameLayout) findViewById(R.id.lyMap)).getLayoutParams().height = (int) (getResources()
				.getDisplayMetrics().scaledDensity * 400.0F);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Normalises the stored auto-connect interval. The value is read again as a string from
		// the package's default preference file, rounded up to the next allowed step and capped at
		// 240, so 45 becomes 60 and 500 becomes 240. A value that does not parse counts as 0. The
		// preference is rewritten only when the result differs from what PrefStore.getInt read.
		if (prefs.contains("PREF_AUTO_MATIC_CONNECT")) {
			int current = PrefStore.getInt(prefs, "PREF_AUTO_MATIC_CONNECT", 0);
			SharedPreferences defaultPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
			int interval;
			if (defaultPrefs.contains("PREF_AUTO_MATIC_CONNECT")) {
				String fallback = "0";
				try {
					fallback = Integer.toString(0);
				} catch (Exception e) {}
				String value = defaultPrefs.getString("PREF_AUTO_MATIC_CONNECT", fallback);
				try {
					interval = Integer.parseInt(value);
				} catch (Exception e) {
					interval = 0;
				}
			} else {
				interval = 0;
			}
			// 保存値を選択可能な間隔に丸める
			int[] steps = {0, 10, 20, 30, 60, 120, 240};
			// Steps are checked in rising order and the first one not below the interval is kept.
			// The i == 6 branch only takes effect when the interval exceeds every step.
			for (int i = 0; i < 7; i++) {
				int step = steps[i];
				if (interval <= step) {
					interval = step;
					break;
				}
				if (i == 6) {
					interval = steps[6];
				}
			}
			if (current != interval) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("PREF_AUTO_MATIC_CONNECT", Integer.toString(interval));
				editor.commit();
			}
		}
		ActionBar actionBar = getActionBar();
		// The toolbar row is shown only in television UI mode, and only when a framework action
		// bar exists.
		boolean isTelevision = ((UiModeManager) getSystemService("uimode")).getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
		if (actionBar != null && isTelevision) {
			((LinearLayout) findViewById(R.id.toolBar)).setVisibility(View.VISIBLE);
		}
		applyViewSettings();
		versionText.setText("Ver:" + AppInfo.getVersionName(this));
		// Restores the map state saved by onSaveInstanceState under the same key.
		if (savedInstanceState != null) {
			mapViewState = savedInstanceState.getBundle("MapViewBundleKey");
		}
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			baseModeDisabled = settings.getBoolean("disableBaseMode", false);
			// onStop saves mapType with putInt. The spinner is set before switchMapType builds the
			// map, so a later onItemSelected for the same position finds the same type and
			// switchMapType returns early.
			byte type = (byte) (settings.getInt("mapType", 1) & 0xff);
			mapSpinner.setSelection(type);
			switchMapType(type);
			boolean pictureVisible = settings.getBoolean("mapPictureVisible", false);
			BaseNavigationController controller = this.mapController;
			if (controller != null) {
				// Bit 1 of layerFlags is the picture layer. It is applied only when a controller
				// exists, that is, when the map type is not 0.
				if (pictureVisible) {
					controller.layerFlags |= 1;
				} else {
					controller.layerFlags &= ~1;
				}
				controller.applyLayerFlags();
			}
			satellitesVisible = settings.getBoolean("satellitesVisible", true);
			versionVisible = settings.getBoolean("versionVisible", false);
			baselineVisible = settings.getBoolean("baselineVisible", false);
			motionVisible = settings.getBoolean("motionVisible", false);
			// The motion switch is hidden in onCreate and shown again only when the motion panel
			// was visible last time.
			if (motionVisible) {
				motionSwitch.setVisibility(View.VISIBLE);
			}
			motionSwitch.setChecked(motionVisible);
			((LinearLayout) findViewById(R.id.lyMotionValue)).setVisibility(motionVisible ? View.VISIBLE : View.GONE);
			orientationCompass.setRotateScale(settings.getBoolean("compassRotateScale", false));
			headCompass.setRotateScale(settings.getBoolean("headCompassRotateScale", false));
			ntripSwitch.setChecked(settings.getBoolean("ntripViewVisible", false));
			Switch baselineToggle = (Switch) findViewById(R.id.swBaseline);
			baselineToggle.setChecked(baselineVisible);
			baselineToggle.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
			baseLineLayout.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
			mbBaseLineLayout.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
			traceLogSwitch.setChecked(settings.getBoolean("logControlViewVisible", false));
			// Calling onLogBtnClick with the switch replays its click, so the trace log panel
			// appears when it was saved as visible.
			if (traceLogSwitch.isChecked()) {
				onLogBtnClick(traceLogSwitch);
			}
			versionSwitch.setChecked(versionVisible);
			receiverLayout.setVisibility(versionVisible ? View.VISIBLE : View.GONE);
			// A hidden satellite panel also sends the same request value that onSatellitesBtnClick
			// sends when hiding, if a service is already present.
			if (!satellitesVisible) {
				((Switch) findViewById(R.id.swSatellites)).setChecked(satellitesVisible);
				satellitesLayout.setVisibility(satellitesVisible ? View.VISIBLE : View.GONE);
				if (locationService != null) {
					DrGPSLocationService.sendRequest(8192);
				}
			}
			SkyView skyView = (SkyView) findViewById(R.id.skyView);
			if (skyView != null) {
				skyView.setRotateMode(settings.getBoolean("skyViewRotateMode", false));
			}
		} catch (Exception e) {}
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				// On API 23 and later, the user is asked once per creation to exempt the app from
				// battery optimisation, unless it is already exempt.
				if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
					Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 16);
				}
			} catch (Exception e) {}
		}
		String[] permissions = PERMS;
		boolean requestNeeded = false;
		if (Build.VERSION.SDK_INT >= 23) {
			// 未許可の権限があれば要求する
			boolean neverAskAgain = false;
			// Walks all five permissions. An exception from checkSelfPermission stops the walk. An
			// exception from the rationale check marks a request as needed and also stops it.
			for (int i = 0; ; i++) {
				int granted;
				try {
					if (i >= 5) {
						if (neverAskAgain) {
							SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
							int count = appPrefs.getInt("APP_ALT", 0);
							// APP_ALT goes from 0 to 1 at most once, and only when some missing
							// permission had no rationale to show. Android also reports no
							// rationale for a permission that was never asked before.
							if (count == 0) {
								SharedPreferences.Editor editor = appPrefs.edit();
								editor.putInt("APP_ALT", count + 1);
								editor.commit();
							}
						}
						break;
					}
					granted = checkSelfPermission(permissions[i]);
				} catch (Exception e) {
					break;
				}
				if (granted == PackageManager.PERMISSION_GRANTED) {
					continue;
				}
				try {
					if (!shouldShowRequestPermissionRationale(permissions[i])) {
						neverAskAgain = true;
					}
					requestNeeded = true;
				} catch (Exception e) {
					requestNeeded = true;
					break;
				}
			}
			// Request code 1 is the one that onRequestPermissionsResult handles.
			if (requestNeeded) {
				requestPermissions(permissions, 1);
			}
		}
		requestingPermissions = requestNeeded;
		// When everything is already granted, all three permission bits (1 | 2 | 4 = 7) are set
		// here, because no result callback will set them.
		if (!requestNeeded) {
			permissionFlags = 7;
		}
		panel.refresh();
		// Loads the survey session settings that onLocationChanged and the context menu read.
		surveySettings.load(this);
	}

	/**
	 * Builds the map FAB's context menu only for the OSM map (type 2). With any other map type the
	 * user gets a toast and the menu stays empty.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		// The ids 301 to 305 match the cases in onContextItemSelected. The two checkable items
		// start from the controller's current flags.
		if (view == mainFab) {
			if (mapType == 2) {
				menu.add(0, 301, 1, R.string.context_load_waypoint_title);
				menu.add(0, 302, 2, R.string.context_clear_waypoint_title);
				MenuItem showCurrentItem = menu.add(0, 303, 3, R.string.context_show_current_waypoint_title);
				showCurrentItem.setCheckable(true);
				showCurrentItem.setChecked(mapController.showCurMarker);
				MenuItem autoZoomItem = menu.add(0, 305, 4, R.string.context_autozoom_nav_title);
				autoZoomItem.setCheckable(true);
				autoZoomItem.setChecked(mapController.naviAutoZoom);
				menu.add(0, 304, 4, R.string.chnage_to_base_button);
			} else {
				Toast.makeText(this, "Waypoints cannot be displayed on Google Maps.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the options menu with fixed ids that onOptionsItemSelected dispatches on and
	 * onPrepareOptionsMenu enables or disables. Items that onPrepareOptionsMenu looks up by id
	 * must be created here, or its setEnabled calls would fail.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Group dividers separate the receiver submenu items by the group ids 0, 1, 2 and 4 given
		// below.
		if (menu instanceof SupportMenu) {
			((SupportMenu) menu).setGroupDividerEnabled(true);
		} else if (Build.VERSION.SDK_INT >= 28) {
			MenuCompat.setGroupDividerEnabled(menu, true);
		}
		// The order values put Help, Settings and the log list first, then the receiver submenu at
		// 2000 and the shutdown submenu at 3000.
		MenuItem settingsItem = menu.add(0, 10, 1001, "Settings");
		settingsItem.setIcon(R.drawable.ic_settings);
		settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem helpItem = menu.add(0, 3, 999, "Help");
		helpItem.setIcon(R.drawable.ic_help);
		helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem logListItem = menu.add(0, 11, 1002, R.string.title_activity_log_list);
		logListItem.setIcon(R.drawable.ic_loglist);
		logListItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		Menu receiverMenu = menu.addSubMenu(0, 20, 2000, R.string.menu_reciever);
		receiverMenu.add(0, 1, 1900, R.string.menu_reciever_hotstart);
		receiverMenu.add(0, 2, 1901, R.string.mene_reciever_restart_host_cpu);
		receiverMenu.add(0, 21, 1902, getString(R.string.menu_clear_dmp_offsets) + "...");
		receiverMenu.add(1, 23, 1903, "SD Card ...");
		receiverMenu.add(1, 24, 1903, "SD Semidynamic updaload");
		receiverMenu.add(1, 25, 1903, "SD Geoid updaload");
		receiverMenu.add(4, 19, 1904, getString(R.string.menu_btn_suffix) + "...");
		receiverMenu.add(4, 18, 1905, getString(R.string.menu_reciever_startup) + "...");
		receiverMenu.add(2, 17, 1906, getString(R.string.menu_dmp_firmupdate) + "...");
		receiverMenu.add(2, 22, 1907, getString(R.string.menu_reset_gnss_default) + "...");
		receiverMenu.add(2, 27, 1907, getString(R.string.menu_gnss_fw_update) + "...");
		receiverMenu.add(4, 26, 1908, getString(R.string.menu_bt_disable));
		Menu shutdownMenu = menu.addSubMenu(3, 0, 3000, R.string.menu_shutdown);
		shutdownMenu.add(0, 12, 2001, R.string.menu_nmea_enable).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// The diagnostic item 30 is added only when FACTORY_MODE is set.
		if (PrefStore.getBoolean(PreferenceManager.getDefaultSharedPreferences(this), "FACTORY_MODE", false)) {
			shutdownMenu.add(0, 30, 2002, "Reciever Diagnostic").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		shutdownMenu.add(0, 15, 2003, R.string.menu_exit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Handles both spinners. For the device spinner it saves the chosen receiver. For the map
	 * spinner it rebuilds the map.
	 */
	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// position is not used for the device spinner. The selection is read back from the spinner
		// itself.
		if (parent == deviceSpinner) {
			int selectedPosition = deviceSpinner.getSelectedItemPosition();
			if (!((String) deviceSpinner.getSelectedItem()).equals("None")) {
				String selectedName = (String) deviceSpinner.getSelectedItem();
				// devices is index-aligned with the adapter, so the selected position gives the
				// matching DeviceEntry.
				DeviceEntry device = (DeviceEntry) devices.get(selectedPosition);
				BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
				// The name, address and BLE flag are stored only when a Bluetooth adapter exists
				// and is on. Otherwise the choice is not saved.
				if (defaultAdapter != null && defaultAdapter.isEnabled()) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplication())
							.edit();
					editor.putString("BluetoothPairedName", selectedName);
					editor.putString("BluetoothPairedAddress", device.address);
					editor.putBoolean("BluetoothPairedIsBLE", device.isBle);
					editor.commit();
					deviceNameText.setText(selectedName);
					PrefActivity.updateDeviceModel(getApplication());
				}
			}
		} else if (parent == mapSpinner) {
			// noMap is taken before switchMapType replaces the controller. If there was no map
			// before, location requests are re-evaluated for the new one.
			boolean noMap = this.mapController == null;
			switchMapType((byte) position);
			if (isActive) {
				NavigationController control = this.mapController;
				if (control != null) {
					control.onStart();
					this.mapController.onResume();
					if (noMap) {
						updateLocationRequests();
					}
				}
			}
		}
	}

	/**
	 * Feeds framework location fixes to the compass and the map. Any exception is swallowed so
	 * that a bad fix cannot stop later updates.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		try {
			if (location.hasBearing()) {
				orientationCompass.setSensorData(location.getBearing());
			}
			NavigationController control = this.mapController;
			if (control != null && trackActionMode == null) {
				SurveySettings settings = this.surveySettings;
				// The antenna height is the two parts each rounded to whole millimetres, then
				// summed and converted back to metres. antMeasure 1.2345 gives 1235, antConst
				// 0.0621 gives 62, and the sum 1297 gives 1.297.
				control.onLocationChanged(location, ((int) (settings.antMeasure * 1000.0 + 0.5) + (int) (settings.antConst * 1000.0 + 0.5)) / 1000.0, isActive, orientationCompass.rotateScale, statusViews.tiltActive);
			}
		} catch (Exception e) {}
	}

	/**
	 * Toggles the receiver's NMEA log. It needs a bound service, a receiver and a feature level
	 * above 10. The button state is updated here only when stopping.
	 */
	public void onNmeaLogStartBtnClick(View view) {
		if (locationService != null && isServiceBound && DrGPSLocationService.getReceiver() != null) {
			if (DrGPSLocationService.getReceiver().info.featureLevel > 10L) {
				if (!DrGPSLocationService.getReceiver().logState.nmeaLogging) {
					DrGPSLocationService.sendCommand(16777216, 19);
					return;
				}
				DrGPSLocationService.sendCommand(16777216, 3);
				receiverPanel.updateNmeaLogButtons(false);
				return;
			}
		}
		showSnackbar("Can not start NMEA log as this receiver or state");
	}

	/**
	 * SD card version of the NMEA log toggle, which also requires SD card support.
	 */
	public void onNmeaLogStartBtnClickSD(View view) {
		if (locationService != null && isServiceBound) {
			boolean supported;
			if (DrGPSLocationService.getReceiver() != null) {
				supported = DrGPSLocationService.getReceiver().info.featureLevel > 10L;
			} else {
				supported = false;
			}
			DeviceState state = DrGPSLocationService.appState.settings;
			// When settings exist and the receiver is supported, SD support decides. If settings
			// are missing the plain supported flag decides, and if the receiver is unsupported the
			// result is false.
			if ((state != null && supported) ? state.capabilities.sdCardSupported : supported) {
				if (!DrGPSLocationService.getReceiver().logState.nmeaSdLogging) {
					DrGPSLocationService.sendCommand(16777216, 51);
					return;
				}
				DrGPSLocationService.sendCommand(16777216, 49);
				receiverPanel.updateNmeaLogButtons(true);
				return;
			}
		}
		showSnackbar("Can not start NMEA log as this receiver or state");
	}

	/**
	 * Starts or stops the NTRIP stream, depending on the icon tag stored on the control button.
	 * Nothing happens without a service.
	 */
	public void onNtripControl(View view) {
		if (locationService != null) {
			int icon = (Integer) view.getTag();
			NtripPanel panel = ntripPanel;
			// The pause icon means the stream is running, so this stops it and marks the panel as
			// stopping. A DelayedTask follows 2000 ms later. The other icon starts the stream. Both
			// hide the button behind a progress bar.
			if (icon == android.R.drawable.ic_media_pause) {
				DrGPSLocationService.sendRequest(32768);
				panel.clear();
				panel.statusText.setText("");
				panel.controlButton.setVisibility(View.GONE);
				panel.progressBar.setVisibility(View.VISIBLE);
				panel.stopping = true;
				handler.postDelayed(new DelayedTask(this, 5), 2000L);
			} else {
				DrGPSLocationService.sendRequest(524288);
				panel.clear();
				panel.statusText.setText("");
				panel.controlButton.setVisibility(View.GONE);
				panel.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Dispatches the options menu ids created in onCreateOptionsMenu. Every path returns true, so
	 * unhandled ids are consumed as well.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Settings and the log list reuse the button click handlers with a null view.
		if (itemId == 10) {
			onBtnSettingClick(null);
		} else if (itemId == 3) {
			try {
				Uri uri = Uri.parse(getString(R.string.help_url));
				startActivity(new Intent("android.intent.action.VIEW", uri));
			} catch (Exception e) {
				showSnackbar("Can not start web browser");
			}
		} else if (itemId == 11) {
			onBtnLogfilesClick(null);
		} else if (itemId == 23) {
			startActivity(new Intent(this, SDFileActivity.class));
		} else if (itemId == 30) {
			startActivity(new Intent(this, RecieverDiagnosticActivity.class));
		} else if (itemId == 12) {
			if (locationService != null) {
				DrGPSLocationService.sendRequest(256);
				skyPanel.clear();
			}
		} else if (itemId == 15) {
			// When bound, the exit item only sends a request to the service and returns.
			// System.exit runs only when the service is not bound.
			if (locationService != null && isServiceBound) {
				DrGPSLocationService.sendRequest(1024);
				return true;
			}
			System.exit(0);
		} else if (itemId == 17 || itemId == 28) {
			// A firmware update needs a bound service. A new FirmwareUpdate replaces any earlier
			// one, and onReceiverDisconnected cancels it.
			if (locationService == null || !isServiceBound) {
				return true;
			}
			firmwareCommand = null;
			FirmwareUpdate command = new FirmwareUpdate();
			firmwareCommand = command;
			// Id 17 passes -1 to start and any other id passes 7.
			command.start(this, locationService, itemId == 17 ? -1 : 7);
		} else if (itemId == 22) {
			if (locationService != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
				builder.setTitle("Reset GNSS module settings");
				builder.setMessage(R.string.menu_reset_f9p_msg);
				builder.setPositiveButton("OK", new ConfirmClickListener(1, this));
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		} else if (itemId == 27) {
			if (locationService != null && isServiceBound) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
				builder.setTitle("Update GNSS F/W");
				String fileName;
				// Chooses between two fixed firmware file names by the CLAS capability flag. The
				// chosen name is put into the confirmation text and passed to the OK listener.
				if (DrGPSLocationService.appState.settings.capabilities.clasSupported) {
					fileName = "mosaic-CLAS-4.14.10.1.suf";
				} else {
					fileName = "mosaic-X5-4.14.10.1.suf";
				}
				builder.setMessage(String.format(getString(R.string.menu_gnss_fw_update_msg), fileName));
				builder.setPositiveButton("OK", new DialogClickListener(this, 2, fileName));
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		} else if (itemId == 18) {
			if (locationService != null) {
				View dialogView = LayoutInflater.from(this)
						.inflate(R.layout.startup_settings_dialog, null, false);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
				builder.setTitle(getString(R.string.menu_reciever_startup));
				builder.setView(dialogView).setCancelable(false);
				RadioButton startupUserButton = (RadioButton) dialogView.findViewById(R.id.rb_startup_user);
				RadioButton saveDmpButton = (RadioButton) dialogView.findViewById(R.id.rb_save_dmp);
				RadioButton noSaveDmpButton = (RadioButton) dialogView.findViewById(R.id.rb_no_save_dmp);
				RadioGroup dmpGroup = (RadioGroup) dialogView.findViewById(R.id.rbg_dmp);
				if (locationService != null && DrGPSLocationService.getReceiver() != null) {
					// If the receiver's firmware version compares below a fixed version, the DMP
					// choice is hidden and "no save" is preselected. The group is also hidden when
					// no receiver is known.
					if (ActionClickListener.compareVersion(DrGPSLocationService.getReceiver().firmware.version, "1.3.17") < 0) {
						noSaveDmpButton.setChecked(true);
						dmpGroup.setVisibility(View.GONE);
					}
				} else {
					dmpGroup.setVisibility(View.GONE);
				}
				builder.setPositiveButton("OK", new ActionClickListener(this, saveDmpButton, startupUserButton, 1));
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		} else if (itemId == 19) {
			if (locationService != null) {
				View dialogView = LayoutInflater.from(this)
						.inflate(R.layout.btn_suffix_dialog, null, false);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
				builder.setTitle(getString(R.string.menu_btn_suffix));
				builder.setMessage(R.string.dialog_btnsuffix_message);
				builder.setView(dialogView).setCancelable(false);
				EditText suffixText = (EditText) dialogView.findViewById(R.id.edtSuffix);
				builder.setPositiveButton("OK", new DialogClickListener(this, 1, suffixText));
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		} else if (itemId == 26) {
			DrGPSLocationService.sendCommand(131072, 4);
		} else if (itemId == 21) {
			if (locationService != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
				builder.setTitle(getString(R.string.menu_clear_dmp_offsets));
				builder.setMessage(R.string.menu_clear_dmp_offsets_msg);
				builder.setPositiveButton("OK", new ConfirmClickListener(0, this));
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		} else if (itemId == 1 || itemId == 2) {
			if (locationService != null && isServiceBound) {
				DrGPSLocationService.sendCommand(512, itemId);
			}
		} else if (itemId == 24) {
			if (locationService != null && isServiceBound) {
				DrGPSLocationService.sendCommand(16384, itemId);
			}
			// The SD upload items send their command only when bound, but the upload runs either
			// way. One FileUpload is created lazily and reused until onReceiverDisconnected clears
			// it.
			if (fileUploader == null) {
				fileUploader = new FileUpload(2);
			}
			fileUploader.upload(this, SemidynamicFiles.getPath(this));
		} else if (itemId == 25) {
			if (locationService != null && isServiceBound) {
				DrGPSLocationService.sendCommand(16384, itemId);
			}
			if (fileUploader == null) {
				fileUploader = new FileUpload(2);
			}
			fileUploader.upload(this, GeoidModel.getFilePath(this));
		}
		return true;
	}

	/**
	 * Enables the menu items according to the bound receiver's features. Each time the menu is
	 * prepared, every item is re-evaluated from the current state.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		String deviceName = getPairedDeviceName();
		boolean isDrogger = deviceName.indexOf("DROGGER-GPS") != -1;
		boolean isPro1S = deviceName.indexOf("DG-PRO1S") != -1;
		MenuItem nmeaItem = menu.findItem(12);
		if (nmeaItem != null) {
			nmeaItem.setEnabled(locationService != null && isServiceBound && isDrogger);
		}
		boolean droggerConnected;
		boolean pro1sConnected;
		boolean dmpCapable;
		boolean rawCapable;
		boolean sdCard;
		boolean gnssUpdatable;
		if (locationService != null && DrGPSLocationService.getReceiver() != null) {
			boolean bound = isServiceBound;
			droggerConnected = bound && isDrogger;
			pro1sConnected = bound && isPro1S;
			dmpCapable = bound && DrGPSLocationService.appState.settings.hasFeature(8);
			rawCapable = isServiceBound && DrGPSLocationService.appState.settings.hasFeature(32);
			sdCard = isServiceBound && DrGPSLocationService.appState.settings.capabilities.sdCardSupported;
			gnssUpdatable = isServiceBound && DrGPSLocationService.appState.settings.hasFeature(1024);
		} else {
			pro1sConnected = false;
			droggerConnected = false;
			dmpCapable = false;
			rawCapable = false;
			sdCard = false;
			gnssUpdatable = false;
		}
		MenuItem hotStartItem = menu.findItem(1);
		boolean hotStartEnabled;
		if (locationService != null && DrGPSLocationService.getReceiver() != null) {
			// | binds tighter than &&, so hot start needs a feature level above 10 and at least
			// one of the four connection or capability flags.
			hotStartEnabled = DrGPSLocationService.getReceiver().info.featureLevel > 10L
					&& droggerConnected | pro1sConnected | dmpCapable | rawCapable;
		} else {
			hotStartEnabled = false;
		}
		hotStartItem.setEnabled(hotStartEnabled);
		// Item 2 is enabled unconditionally.
		menu.findItem(2).setEnabled(true);
		MenuItem firmwareItem = menu.findItem(17);
		boolean pro1sOrDmp = pro1sConnected | dmpCapable;
		firmwareItem.setEnabled(pro1sOrDmp);
		menu.findItem(18).setEnabled(dmpCapable);
		menu.findItem(19).setEnabled(pro1sOrDmp);
		// Item 26 is enabled only for DMP-capable receivers without the GNSS update feature.
		menu.findItem(26).setEnabled(dmpCapable && !gnssUpdatable);
		menu.findItem(23).setEnabled(sdCard);
		String semidynamicPath = SemidynamicFiles.getPath(this);
		// The semidynamic upload needs SD support and a non-empty file path, and the geoid upload
		// needs SD support and an existing geoid file.
		menu.findItem(24).setEnabled(sdCard && !semidynamicPath.equals(""));
		File geoidFile = new File(GeoidModel.getFilePath(this));
		menu.findItem(25).setEnabled(sdCard && geoidFile.exists());
		menu.findItem(21).setEnabled(dmpCapable);
		menu.findItem(22).setEnabled(dmpCapable);
		menu.findItem(27).setEnabled(gnssUpdatable);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Moves the map target from the centre point by the two seek bars, using their offsets from
	 * 50. The arguments are not used, and both bars are always read.
	 */
	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// シークバー1目盛りを約1cmとして中心位置をずらす
		double latOffset = (latSeekBar.getProgress() - 50) * 8.983148616e-08;
		double lonSteps = lonSeekBar.getProgress() - 50;
		CenterPosition center = centerPoint;
		// The longitude step uses the same one-centimetre distance, with the parallel's
		// circumference shrunk by cos(latitude). At 35° a step is about 1.097e-7 degrees, so a
		// progress of 60 shifts about 1.097e-6 degrees, while latitude moves 8.98e-7 degrees for
		// the same 10 steps.
		double lonOffset = 360.0 / (Math.cos(center.latitude * 3.141592653589793 / 180.0) * 6.378137E06 * 6.283185307179586) / 100.0 * lonSteps;
		LatLng position = new LatLng(center.latitude + latOffset, center.longitude + lonOffset);
		mapController.setTarget(position);
		latLonText.setText(String.format("%.8f\r\n%.8f", position.latitude, position.longitude));
	}

	/**
	 * Handles the permission request with code 1 from onCreate. It sets the permission bits,
	 * starts the map, binds the service, starts monitoring and requests locations, then asks for
	 * the EULA if it has not been accepted.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			requestingPermissions = false;
			// The Bluetooth runtime permissions exist only from API 31, so on older versions the
			// Bluetooth bit is set without a grant.
			if (Build.VERSION.SDK_INT < 31) {
				permissionFlags |= 1;
			}
			for (int i = 0; i < grantResults.length; i++) {
				if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionFlags |= 4;
				}
				if (permissions[i].equals("android.permission.BLUETOOTH_CONNECT") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionFlags |= 1;
				}
				if (permissions[i].equals("android.permission.BLUETOOTH_SCAN") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionFlags |= 1;
				}
				if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionFlags |= 2;
				}
				if (permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionFlags |= 2;
				}
			}
			NavigationController control = this.mapController;
			if (control != null) {
				control.onStart();
			}
			// This performs the work that onStart and onResume skipped while the request was open.
			// startMonitoring sets pollTimer, so the call from onResume that follows returns
			// early.
			bindLocationService(true);
			startMonitoring();
			updateLocationRequests();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The EULA dialog cannot be cancelled. Disagreeing goes to ExitClickListener, and
			// agreeing passes the preferences to ConfirmClickListener.
			if (!prefs.getBoolean("EULA", false)) {
				View dialogView = LayoutInflater.from(this).inflate(R.layout.eula_dialog, null, false);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
				builder.setTitle(R.string.eula_title);
				builder.setView(dialogView).setCancelable(false);
				builder.setPositiveButton(R.string.eula_agree,
						new ConfirmClickListener(2, prefs));
				builder.setNegativeButton(R.string.eula_disagree, new ExitClickListener());
				builder.create().show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Starts or stops the receiver's raw log. Starting goes through the coordinate dialog first,
	 * and stopping sends the command directly and updates the buttons.
	 */
	public void onRowLogStartBtnClick(View view) {
		boolean rawCapable;
		if (locationService != null && isServiceBound && DrGPSLocationService.getReceiver() != null) {
			if (DrGPSLocationService.getReceiver().info.featureLevel > 10L) {
				rawCapable = DrGPSLocationService.appState.settings.hasFeature(32);
			} else {
				rawCapable = false;
			}
		} else {
			rawCapable = false;
		}
		// A receiver qualifies when it has the DMP feature (8) or the raw feature (32), either way
		// with a feature level above 10.
		boolean dmpCapable = locationService != null && isServiceBound && DrGPSLocationService.getReceiver() != null
				&& DrGPSLocationService.getReceiver().info.featureLevel > 10L
				&& DrGPSLocationService.appState.settings.hasFeature(8);
		if (!dmpCapable && !rawCapable) {
			showSnackbar("Can not start Raw log as this receiver or state");
			return;
		}
		// When not yet logging, CoordinateFieldUpdater shows its dialog and pendingLogCommand
		// records that the internal log (1) was requested.
		if (!DrGPSLocationService.getReceiver().logState.rawLogging) {
			new CoordinateFieldUpdater(29).show(this, locationService);
			pendingLogCommand = 1;
		} else {
			DrGPSLocationService.sendCommand(16777216, 0);
			receiverPanel.updateRawLogButtons(false);
		}
	}

	public void onRowLogStartBtnClickSD(View view) {
		if (locationService != null && isServiceBound) {
			boolean supported;
			if (DrGPSLocationService.getReceiver() != null) {
				if (DrGPSLocationService.getReceiver().info.featureLevel > 10L) {
					supported = DrGPSLocationService.appState.settings.hasFeature(8);
				} else {
					supported = false;
				}
			} else {
				supported = false;
			}
			DeviceState state = DrGPSLocationService.appState.settings;
			// Same test as the SD NMEA handler: SD support decides only when settings exist and
			// the receiver qualifies.
			if ((state != null && supported) ? state.capabilities.sdCardSupported : supported) {
				if (!DrGPSLocationService.getReceiver().logState.rawSdLogging) {
					new CoordinateFieldUpdater(29).show(this, locationService);
					pendingLogCommand = 33;
					return;
				}
				DrGPSLocationService.sendCommand(16777216, 32);
				return;
			}
		}
		showSnackbar("Can not start Raw log as this receiver or state");
	}

	/**
	 * Opens the session settings dialog, built by hand from wp_session_dialog and filled from
	 * freshly loaded SurveySettings. Without a service it only shows a snackbar.
	 */
	public void onSessionEditClick(View view) {
		if (sessionEditing) {
			return;
		}
		// The guard is cleared at the end of this same call, because show() does not wait for the
		// dialog to close.
		sessionEditing = true;
		if (locationService != null) {
			SessionDialogController dialog = new SessionDialogController();
			dialog.existingSettings = null;
			dialog.activity = this;
			SurveySettings settings = dialog.settings = new SurveySettings(null);
			AntennaSpinnerBinder refAntenna = dialog.refAntennaBinder;
			// The reference antenna binder is marked pending before any of its fields are filled.
			refAntenna.pending = true;
			settings.load(this);
			String sessionName = dialog.settings.session;
			// existingSettings is loaded only when a GPX file already exists for the stored
			// session name.
			if (new File(SurveySettings.buildGpxFileName(dialog.activity, sessionName)).exists()) {
				(dialog.existingSettings = new SurveySettings(null)).load(dialog.activity);
			}
			View dialogView = LayoutInflater.from(dialog.activity).inflate(R.layout.wp_session_dialog, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(dialog.activity, 0);
			builder.setCancelable(false);
			(dialog.fixCheck = (CheckBox) dialogView.findViewById(R.id.chkfixcheck)).setChecked(dialog.settings.fixCheck);
			(dialog.basePosCheck = (CheckBox) dialogView.findViewById(R.id.chkBaseposCheck)).setChecked(dialog.settings.basePosCheck);
			(dialog.publicSurveyCheck = (CheckBox) dialogView.findViewById(R.id.chkSurcheck)).setChecked(dialog.settings.jsurveyCheck);
			TextView sessionNameText = dialog.sessionText = (TextView) dialogView.findViewById(R.id.edtSessionName);
			FocusHandler focusListener = dialog.focusHandler;
			sessionNameText.setOnFocusChangeListener(focusListener);
			dialog.workerEdit = (EditText) dialogView.findViewById(R.id.edtWorkerName);
			dialog.surveyTypeSpinner = (Spinner) dialogView.findViewById(R.id.spnSurveyType);
			dialog.observationTypeLayout = (LinearLayout) dialogView.findViewById(R.id.lyObservationType);
			dialog.observationTypeSpinner = (Spinner) dialogView.findViewById(R.id.spnObservationType);
			String[] observationTypes = dialog.activity.getResources().getStringArray(R.array.rtkObservationTypes);
			String[] observationValues = dialog.activity.getResources()
					.getStringArray(R.array.rtkObservationTypeValues);
			ArrayAdapter observationAdapter = new ArrayAdapter<>(dialog.activity, R.layout.spinner_dropdown_item);
			observationAdapter.addAll(observationTypes);
			dialog.observationTypeSpinner.setAdapter(observationAdapter);
			for (int i = 0; i < observationTypes.length; i++) {
				if (observationValues[i].equals(dialog.settings.obsMethod)) {
					dialog.observationTypeSpinner.setSelection(i);
					break;
				}
			}
			dialog.observationTypeSpinner.setOnItemSelectedListener(new SessionSelectListener(dialog, 1, observationValues));
			(dialog.receiverNameEdit = (EditText) dialogView.findViewById(R.id.edtReceiverName))
					.setOnFocusChangeListener(focusListener);
			dialog.receiverSpinner = (Spinner) dialogView.findViewById(R.id.spnReceiverName);
			(dialog.receiverSerialEdit = (EditText) dialogView.findViewById(R.id.edtReceiverSN))
					.setOnFocusChangeListener(focusListener);
			(dialog.antennaSerialEdit = (EditText) dialogView.findViewById(R.id.edtAntennaSN)).setOnFocusChangeListener(focusListener);
			EditText antennaBottomText = (EditText) dialogView.findViewById(R.id.antennaBottom);
			AntennaSpinnerBinder antenna = dialog.antennaBinder;
			antenna.heightEdit = antennaBottomText;
			antennaBottomText.setOnFocusChangeListener(focusListener);
			(antenna.offsetEdit = (EditText) dialogView.findViewById(R.id.antennaConst))
					.setOnFocusChangeListener(focusListener);
			(antenna.antennaEdit = (EditText) dialogView.findViewById(R.id.edtAntennaName))
					.setOnFocusChangeListener(focusListener);
			antenna.antennaSpinner = (Spinner) dialogView.findViewById(R.id.spnAntennaName);
			antenna.antennaLayout = (LinearLayout) dialogView.findViewById(R.id.lyAntennaName);
			antenna.totalText = (TextView) dialogView.findViewById(R.id.txtAntennaHeight);
			antenna.antennaIcon = (ImageView) dialogView.findViewById(R.id.imgAntenna);
			antenna.antennaEdit.setText(dialog.settings.antType);
			(refAntenna.heightEdit = (EditText) dialogView.findViewById(R.id.refAntennaBottom))
					.setOnFocusChangeListener(focusListener);
			(refAntenna.offsetEdit = (EditText) dialogView.findViewById(R.id.refAntennaConst))
					.setOnFocusChangeListener(focusListener);
			(refAntenna.antennaEdit = (EditText) dialogView.findViewById(R.id.edtRefAntenna))
					.setOnFocusChangeListener(focusListener);
			refAntenna.antennaSpinner = (Spinner) dialogView.findViewById(R.id.spnRefAntennaName);
			refAntenna.antennaLayout = (LinearLayout) dialogView.findViewById(R.id.lyRefAntennaName);
			refAntenna.totalText = (TextView) dialogView.findViewById(R.id.edReftAntennaHeight);
			refAntenna.antennaIcon = (ImageView) dialogView.findViewById(R.id.imgRefAntenna);
			refAntenna.antennaEdit.setText(dialog.settings.refAntName);
			dialog.refPosNumEdit = (EditText) dialogView.findViewById(R.id.edtRefPosNumber);
			dialog.refPosNameEdit = (EditText) dialogView.findViewById(R.id.edtRefPosName);
			dialog.refReceiverNameEdit = (EditText) dialogView.findViewById(R.id.edtRefReceiverName);
			dialog.refReceiverSerialEdit = (EditText) dialogView.findViewById(R.id.edtRefReceiver);
			dialog.refIntervalEdit = (EditText) dialogView.findViewById(R.id.edtRefInterval);
			dialog.refMinEleEdit = (EditText) dialogView.findViewById(R.id.edtRefMinEle);
			dialog.refAntennaSerialEdit = (EditText) dialogView.findViewById(R.id.edtRefAntennaSN);
			dialog.intervalSpinner = (Spinner) dialogView.findViewById(R.id.spnInterval);
			dialog.receiverNameLayout = (LinearLayout) dialogView.findViewById(R.id.lyReceiverName);
			dialog.baseStationLayout = (LinearLayout) dialogView.findViewById(R.id.lyBaseStation);
			dialog.refAntennaLayout = (LinearLayout) dialogView.findViewById(R.id.lyRefAntenna);
			(dialog.sessionButton = (Button) dialogView.findViewById(R.id.btnSession)).setOnClickListener(dialog.sessionButtonListener);
			String[] intervals = {"Update Rate", "1sec"};
			ArrayAdapter intervalAdapter = new ArrayAdapter<>(dialog.activity, R.layout.spinner_dropdown_item);
			intervalAdapter.addAll(intervals);
			dialog.intervalSpinner.setAdapter(intervalAdapter);
			// Only intervals 0 and 1 exist. Any other stored value leaves the spinner at its first
			// entry.
			for (int i = 0; i < 2; i++) {
				if (i == dialog.settings.interval) {
					dialog.intervalSpinner.setSelection(i);
					break;
				}
			}
			String[] surveyTypes = dialog.activity.getResources().getStringArray(R.array.spnSurveyTypes);
			ArrayAdapter surveyTypeAdapter = new ArrayAdapter<>(dialog.activity, R.layout.spinner_dropdown_item);
			surveyTypeAdapter.addAll(surveyTypes);
			dialog.surveyTypeSpinner.setAdapter(surveyTypeAdapter);
			for (int i = 0; i < surveyTypes.length; i++) {
				if (i == dialog.settings.getSurveyTypeIndex()) {
					dialog.surveyTypeSpinner.setSelection(i);
					break;
				}
			}
			dialog.surveyTypeSpinner.setOnItemSelectedListener(new SpinnerSelectListener(2, dialog));
			dialog.setupReceiverSpinner(antenna, false);
			antenna.antennaIcon.setImageResource(SessionDialogController.getAntennaIcon(dialog.settings.antType));
			antenna.setupAntennaSpinner(dialog.settings.rcvName);
			dialog.sessionText.setText(dialog.settings.session);
			dialog.workerEdit.setText(dialog.settings.workerName);
			dialog.receiverNameEdit.setText(dialog.settings.rcvName);
			dialog.receiverSerialEdit.setText(dialog.settings.rcvSerial);
			dialog.antennaSerialEdit.setText(dialog.settings.antNum);
			antenna.antennaEdit.setText(dialog.settings.antType);
			antenna.heightEdit.setText(String.format("%.3f", dialog.settings.antMeasure));
			antenna.offsetEdit.setText(String.format("%.3f", dialog.settings.antConst));
			SessionDialogController.showTotalHeight(antenna);
			dialog.bindAntennaFields(refAntenna);
			refAntenna.antennaIcon.setImageResource(SessionDialogController.getAntennaIcon(dialog.settings.refAntName));
			refAntenna.setupAntennaSpinner(dialog.settings.refRecvName);
			dialog.refPosNumEdit.setText(dialog.settings.refPosNum);
			dialog.refPosNameEdit.setText(dialog.settings.refPosName);
			dialog.refReceiverNameEdit.setText(dialog.settings.refRecvName);
			dialog.refReceiverSerialEdit.setText(dialog.settings.refRecvNum);
			dialog.refIntervalEdit.setText(Float.toString(dialog.settings.refInterval));
			dialog.refMinEleEdit.setText(Integer.toString(dialog.settings.refMinElevation));
			dialog.refAntennaSerialEdit.setText(dialog.settings.refAntNum);
			refAntenna.antennaEdit.setText(dialog.settings.refAntName);
			refAntenna.heightEdit.setText(String.format("%.3f", dialog.settings.refAntBottom));
			refAntenna.offsetEdit.setText(String.format("%.3f", dialog.settings.refAntConst));
			dialog.refIntervalEdit.setText(Float.toString(dialog.settings.refInterval));
			dialog.refIntervalEdit.setOnFocusChangeListener(focusListener);
			SessionDialogController.showTotalHeight(refAntenna);
			dialog.publicSurveyCheck.setOnCheckedChangeListener(dialog.publicSurveyListener);
			// The session button is enabled only when a GPX file exists for the name shown in the
			// dialog.
			String currentName = dialog.sessionText.getText().toString();
			boolean exists = new File(SurveySettings.buildGpxFileName(dialog.activity, currentName)).exists();
			dialog.sessionButton.setEnabled(exists);
			builder.setTitle("Session Settings");
			builder.setView(dialogView).setCancelable(true);
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("OK", null);
			dialog.updateVisibility();
			(dialog.dialog = builder.create()).getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
			dialog.dialog.show();
			// The OK listener is attached after show() replaces the button's default handler,
			// which would otherwise dismiss the dialog even when dialogListener does not want to
			// close it.
			dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(dialog.dialogListener);
		} else {
			showSnackbar("Bluetooth connection is required to save waypoints.");
		}
		// Runs whether or not the dialog was shown.
		sessionEditing = false;
	}

	/**
	 * Starts the map and binds the service, unless a permission request is still open. In that
	 * case onRequestPermissionsResult does both.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		if (!requestingPermissions) {
			NavigationController control = this.mapController;
			if (control != null) {
				control.onStart();
			}
			bindLocationService(true);
		}
	}

	/**
	 * Stops the map, unbinds, resets the screen to idle, then saves the view toggles and map
	 * settings that onCreate reads back. The map controller saves its own preferences last, before
	 * super.onStop.
	 */
	@Override
	public final void onStop() {
		NavigationController control = this.mapController;
		if (control != null) {
			control.onStop();
		}
		unbindLocationService();
		setConnectionState(0);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		BaseNavigationController controller = this.mapController;
		// The picture layer flag is saved as false when there is no map.
		boolean pictureVisible = controller != null && (controller.layerFlags & 1) != 0;
		editor.putInt("mapType", mapType);
		editor.putBoolean("satellitesVisible", satellitesVisible);
		editor.putBoolean("mapPictureVisible", pictureVisible);
		editor.putBoolean("versionVisible", versionVisible);
		editor.putBoolean("motionVisible", motionVisible);
		editor.putBoolean("compassRotateScale", orientationCompass.rotateScale);
		editor.putBoolean("headCompassRotateScale", headCompass.rotateScale);
		editor.putBoolean("ntripViewVisible", ntripSwitch.isChecked());
		editor.putBoolean("baselineVisible", baselineVisible);
		editor.putBoolean("disableBaseMode", baseModeDisabled);
		editor.putBoolean("logControlViewVisible", logControlVisible);
		SkyView skyView = (SkyView) findViewById(R.id.skyView);
		if (skyView != null) {
			editor.putBoolean("skyViewRotateMode", skyView.getRotateMode());
		}
		editor.commit();
		BaseNavigationController currentController = this.mapController;
		if (currentController != null) {
			currentController.savePreferences();
		}
		super.onStop();
	}

	/**
	 * Resets the map trace. The coordinate text is cleared only outside receiver mode, and any
	 * track action mode is finished. The change-to-base row is hidden even without a map.
	 */
	public final void clearTrace() {
		NavigationController control = this.mapController;
		if (control != null) {
			control.reset();
			if (!this.mapController.receiverMode) {
				latLonText.setText("");
			}
			ActionMode mode = trackActionMode;
			if (mode != null) {
				mode.finish();
				trackActionMode = null;
			}
		}
		changeToBaseLayout.setVisibility(View.GONE);
	}

	/**
	 * Clears every panel, passing on whether the receiver was disconnected. The receiver info
	 * layout stays visible only if the user switched it on.
	 */
	public final void clearStatusViews(boolean disconnected) {
		statusViews.clearValues();
		if (!versionVisible) {
			receiverLayout.setVisibility(View.GONE);
		}
		skyPanel.clear();
		receiverPanel.clear(disconnected);
		ntripPanel.clear();
		SurveyInPanel svin = this.svinPanel;
		svin.statusText.setText("");
		svin.timeText.setText("");
		svin.accuracyText.setText("");
		svin.active = false;
		svin.layout.setVisibility(View.GONE);
	}

	/**
	 * Replaces the map with the given type. It tears down any current controller, keeping its
	 * layer flags and saved state, then builds a Google (1) or osmdroid (2) controller, or leaves
	 * none for 0.
	 */
	public final void switchMapType(byte type) {
		// Re-selecting the current type does nothing, which also absorbs the spinner callback
		// after onCreate has already switched.
		if (type == this.mapType) {
			return;
		}
		this.mapType = type;
		mapContainer.setVisibility(type != 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.txtSession).setVisibility(this.mapType != 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnSessionEdit).setVisibility(this.mapType != 0 ? View.VISIBLE : View.GONE);
		ViewGroup mapGroup = (ViewGroup) findViewById(R.id.lyMap);
		byte layerFlags;
		// The old controller is paused, its state is saved into mapViewState, and it is stopped,
		// destroyed and removed from the layout in that order, before the reference is dropped.
		if (this.mapController != null) {
			clearTrace();
			BaseNavigationController oldController = this.mapController;
			layerFlags = oldController.layerFlags;
			oldController.onPause();
			this.mapController.onSaveInstanceState(this.mapViewState);
			this.mapController.onStop();
			this.mapController.onDestroy();
			mapGroup.removeView(this.mapController.getMapView());
		} else {
			// Without a previous map, the new one starts with layer bit 1 set.
			layerFlags = 1;
		}
		this.mapController = null;
		ImageButton layerButton = (ImageButton) findViewById(R.id.btnLayerEdit);
		secondFab.setImageResource(R.drawable.clear_trace6);
		byte newType = this.mapType;
		BaseNavigationController controller;
		if (newType == 1) {
			TrackNavigationController googleController = new TrackNavigationController();
			controller = googleController;
			googleController.positionMarker = null;
			googleController.accuracyCircle = null;
			googleController.tracePolyline = null;
			googleController.targetMarker = null;
			googleController.mapView = new com.google.android.gms.maps.MapView(this);
			creditLayout.setVisibility(View.GONE);
			baseModeDisabled = false;
			mapLocked = false;
		} else {
			// For type 0 the method returns here with mapController left null, the layer button
			// hidden and the lock released. Later callers see no map.
			if (newType != 2) {
				layerButton.setVisibility(View.GONE);
				mapLocked = false;
				return;
			}
			OsmNavigationController osmController = new OsmNavigationController();
			controller = osmController;
			osmController.tileSource = null;
			MapManager manager = new MapManager();
			manager.controller = osmController;
			osmController.overlayManager = manager;
			osmController.overlays = new ArrayList<>();
			new ArrayList<>();
			osmController.locationOverlay = null;
			osmController.compassOverlay = null;
			osmController.followLocation = false;
			osmController.handler = new Handler();
			osmController.trackOverlay = null;
			osmController.markerOverlay = null;
			osmController.selectedMarker = null;
			osmController.refreshTask = new MultiEventHandler(17, controller);
			osmController.tracks = new ArrayList<>();
			osmController.polygonOverlay = null;
			osmController.markers = new ArrayList<>();
			osmController.infoWindow = null;
			// osmdroid sends this value as its user agent for tile requests, and it is set before
			// the MapView is created.
			Configuration.getInstance().setUserAgentValue("jp.garmerix.drgps");
			osmController.mapView = new org.osmdroid.views.MapView(this);
			creditLayout.setVisibility(View.VISIBLE);
		}
		registerForContextMenu(mainFab);
		setMapLocked(mapLocked);
		layerButton.setVisibility(View.VISIBLE);
		// Layer flags carry over from the previous map type.
		controller.layerFlags = layerFlags;
		mapGroup.addView(controller.getMapView(), 0,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		controller.mapListener = this;
		controller.downloadCallback = this;
		controller.initialize();
		controller.mapMode = this.mapType;
		this.mapController = controller;
		controller.host = this;
		Bundle state = this.mapViewState;
		// The new controller is created with the Bundle saved from the previous controller or
		// restored in onCreate.
		controller.onCreate(getApplicationContext(), state);
		// A map built while the activity is active must be started and resumed here, because the
		// lifecycle callbacks that would do it have already run.
		if (isActive) {
			this.mapController.onStart();
			this.mapController.onResume();
		}
		// The survey settings are reloaded so that the session title in the new map header is
		// current.
		updateFindMarkerButton();
		SurveySettings settings = this.surveySettings;
		settings.load(this);
		setSessionTitle(settings.session, settings.getSurveyTypeIndex());
	}

	/**
	 * Hides the status and navigation bars only when VIEW_HIDE_SYSTEM_BARS is set. Turning the
	 * option off does not bring the bars back here.
	 */
	public final void applySystemBars() {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("VIEW_HIDE_SYSTEM_BARS", false)) {
			int sdk = Build.VERSION.SDK_INT;
			// On API 28 and later the window may also draw into the display cutout on short edges.
			if (sdk >= 28) {
				getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			// API 30 and later use WindowInsetsController, and bars hidden this way reappear
			// briefly when the user swipes from an edge.
			if (sdk >= 30) {
				WindowInsetsController insetsController = getWindow().getInsetsController();
				if (insetsController != null) {
					insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
					insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				}
			} else {
				// Older versions set the legacy system UI visibility flags on the decor view.
				getWindow().getDecorView().setSystemUiVisibility(4102);
			}
		}
	}

	/**
	 * Binds DrGPSLocationService unless it is already bound or the stored device name is empty.
	 * auto records whether the bind came from the lifecycle (true) or from the Start button
	 * (false).
	 */
	public final void bindLocationService(boolean auto) {
		autoConnect = auto;
		if (!isServiceBound && !getPairedDeviceName().equals("")) {
			clearStatusViews(false);
			bindService(new Intent(this, DrGPSLocationService.class), svrconn, Context.BIND_AUTO_CREATE);
			// The flag is set before the connection arrives, and the screen moves straight to
			// connection state 2, which shows Stop.
			isServiceBound = true;
			setConnectionState(2);
		}
	}

	/**
	 * Starts the foreground work: the device list, map resume, location requests, a Bluetooth
	 * enable request and the poll timer. It marks the activity active and then posts a
	 * DelayedTask.
	 */
	public final void startMonitoring() {
		// Already started since the last pause: the permission result starts it just before onResume.
		if (pollTimer != null) {
			return;
		}
		// The BLE choice is read again on every start, so a factory setting change takes effect
		// after the next resume.
		useBle = PrefStore.getBoolean(PreferenceManager.getDefaultSharedPreferences(this), "FACTORY_BLE_USE", false);
		refreshDeviceList();
		NavigationController control = this.mapController;
		if (control != null) {
			control.onResume();
		}
		updateLocationRequests();
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter != null) {
			if (!defaultAdapter.isEnabled()) {
				// The enable request is made at most once per process through the static
				// enableRequested flag. Later starts with Bluetooth off only show status 15.
				if (!BluetoothState.enableRequested) {
					try {
						BluetoothState.enableRequested = true;
						startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
					} catch (Exception e) {
						receiverPanel.setBluetoothStatus(15, 0);
					}
				} else {
					receiverPanel.setBluetoothStatus(15, 0);
				}
			}
		} else {
			receiverPanel.setBluetoothStatus(15, 0);
		}
		// The idle tick counter is reset at each start.
		statusViews.idleTicks = 0;
		if (pollTimer == null) {
			pollTimer = new Timer(true);
		}
		// The daemon timer first fires after 10 seconds and then every 3 seconds until onPause
		// cancels it.
		pollTimer.schedule(new TaskTimer(0, this), 10000L, 3000L);
		isActive = true;
		handler.post(new DelayedTask(this, 0));
	}

	/**
	 * Posts the add-point work as a DelayedTask. The addingPoint flag drops extra clicks until
	 * something clears it.
	 */
	public void onAddPoint(View view) {
		if (addingPoint) {
			return;
		}
		addingPoint = true;
		mainHandler.post(new DelayedTask(this, 3));
	}

	/**
	 * Blocks the main thread for 200 ms after the default back handling, then finishes the
	 * activity.
	 */
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Shows or hides the baseline panel and tells the service whether baseline data is wanted (1)
	 * or not (0).
	 */
	public void onBaseLineBtnClick(View view) {
		Switch baselineToggle = (Switch) view;
		boolean checked = baselineToggle.isChecked();
		// The panel counts as visible only when the switch is checked and itself visible.
		boolean visible = checked && baselineToggle.getVisibility() == View.VISIBLE;
		baselineVisible = visible;
		baseLineLayout.setVisibility(!visible ? View.GONE : View.VISIBLE);
		animateVisibility(baseLineLayout, baselineVisible);
		if (locationService != null) {
			DrGPSLocationService.sendCommand(8388608, baselineVisible ? 1 : 0);
		}
	}

	public void onBtnLogfilesClick(View view) {
		startActivity(new Intent(this, DataActivity.class));
	}

	/**
	 * Opens settings with request code 10, and onActivityResult re-applies the settings when they
	 * return.
	 */
	public void onBtnSettingClick(View view) {
		startActivityForResult(new Intent(this, PrefActivity.class), 10);
	}

	public void onCopyrightClick(View view) {
		try {
			TextView linkText = (TextView) view;
			if (!mapController.copyrightUrl.equals("")) {
				Uri uri = Uri.parse(mapController.copyrightUrl);
				startActivity(new Intent("android.intent.action.VIEW", uri));
			}
		} catch (Exception e) {
			showSnackbar("Can not start web browser");
		}
	}

	/**
	 * Destroys the map controller before the activity.
	 */
	@Override
	public final void onDestroy() {
		NavigationController control = this.mapController;
		if (control != null) {
			control.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Asks which axes to zero. DmpOffsetListener gets the check boxes in the order compass, pitch,
	 * roll, which is the parameter order of saveDmpOffsets.
	 */
	public void onDmpSetOffset(View view) {
		if (locationService != null) {
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dmp_offset_dialog, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.TransparentDialogTheme);
			builder.setTitle(getString(R.string.dlg_dmp_offset_title));
			builder.setView(dialogView).setCancelable(false);
			builder.setMessage(getString(R.string.dlg_dmp_offset_message));
			CheckBox compassCheck = (CheckBox) dialogView.findViewById(R.id.chkCompass);
			CheckBox rollCheck = (CheckBox) dialogView.findViewById(R.id.chkRoll);
			CheckBox pitchCheck = (CheckBox) dialogView.findViewById(R.id.chkPitch);
			ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.pb);
			builder.setPositiveButton("OK", new DmpOffsetListener(this, compassCheck, pitchCheck, rollCheck));
			builder.setNegativeButton("Cancel", null);
			builder.create().show();
		}
	}

	/**
	 * Replaces the session row with an expanded, focused search field whose query and close
	 * listeners handle the marker search.
	 */
	public void onFindMarker(View view) {
		if (mapController != null) {
			findViewById(R.id.lySession).setVisibility(View.GONE);
			SearchView searchView = (SearchView) findViewById(R.id.srhFindMarker);
			searchView.setVisibility(View.VISIBLE);
			searchView.setIconified(false);
			searchView.requestFocus();
			searchView.setOnQueryTextListener(new MarkerQueryListener(this, searchView));
			searchView.setOnCloseListener(new SearchCloseListener(this, searchView));
		}
	}

	/**
	 * Opens the layer list, telling it whether the Google map is active. Its result (1001) reloads
	 * the layers.
	 */
	public void onLayerEditClick(View view) {
		Intent intent = new Intent(this, LayerListActivity.class);
		intent.putExtra("isGoogleMap", mapType == 1);
		startActivityForResult(intent, 1001);
	}

	/**
	 * The trace log panel counts as visible only when the switch is checked and itself visible.
	 * onStop saves that state.
	 */
	public void onLogBtnClick(View view) {
		Switch logToggle = (Switch) view;
		logControlVisible = logToggle.isChecked() && logToggle.getVisibility() == View.VISIBLE;
		animateVisibility(findViewById(R.id.lyTraceLog), logControlVisible);
	}

	/**
	 * A long press on the second FAB toggles the map lock, and its icon shows the new state.
	 */
	@Override
	public final boolean onLongClick(View view) {
		if (view == secondFab) {
			// Locking is possible only on the OSM map. Any other map type always unlocks.
			if (mapType == 2) {
				mapLocked = !mapLocked;
			} else {
				mapLocked = false;
			}
			setMapLocked(mapLocked);
			FloatingActionButton button;
			int icon;
			if (mapLocked) {
				button = secondFab;
				icon = R.drawable.clear_trace5;
			} else {
				button = secondFab;
				icon = R.drawable.clear_trace6;
			}
			button.setImageResource(icon);
			return true;
		}
		return false;
	}

	/**
	 * Passes low-memory notices on to the map.
	 */
	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		NavigationController control = this.mapController;
		if (control != null) {
			control.onLowMemory();
		}
	}

	/**
	 * Shows or hides the motion panel and tells the service which of two request values applies.
	 */
	public void onMotionBtnClick(View view) {
		Switch motionToggle = (Switch) view;
		motionVisible = motionToggle.isChecked() && motionToggle.getVisibility() == View.VISIBLE;
		animateVisibility(findViewById(R.id.lyMotionValue), motionVisible);
		if (locationService != null) {
			DrGPSLocationService.sendRequest(motionVisible ? 1048576 : 2097152);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {}

	/**
	 * Reverses startMonitoring: the timer is cancelled, the activity is marked inactive, the
	 * keep-screen-on flag is dropped and the map is paused.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		Timer timer = pollTimer;
		if (timer != null) {
			timer.cancel();
			pollTimer = null;
		}
		isActive = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NavigationController control = this.mapController;
		if (control != null) {
			control.onPause();
		}
		try {
			LocationManager manager = LocMan;
			// Updates are removed only if they were requested, and any error from LocMan is
			// ignored.
			if (manager != null && locationRequestState > 0) {
				locationRequestState = 0;
				manager.removeUpdates(this);
			}
		} catch (Exception e) {}
	}

	@Override
	public final void onProviderDisabled(String provider) {}

	/**
	 * Only the gps provider matters. Two seconds after it is enabled, a DelayedTask is posted.
	 */
	@Override
	public final void onProviderEnabled(String provider) {
		if (provider.equals("gps")) {
			// When GPS is enabled, a DelayedTask is queued 2000 ms later.
			handler.postDelayed(new DelayedTask(this, 1), 2000L);
			Integer.toString(locationRequestState);
		}
	}

	/**
	 * View settings are re-applied on every resume. Monitoring waits while a permission request is
	 * open, and onRequestPermissionsResult starts it then.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		applyViewSettings();
		if (!requestingPermissions) {
			startMonitoring();
		}
	}

	/**
	 * Shows or hides the satellite panel and sends the service one of two request values to match.
	 */
	public void onSatellitesBtnClick(View view) {
		boolean visible = satellitesVisible = ((Switch) view).isChecked();
		animateVisibility(satellitesLayout, visible);
		if (locationService != null) {
			DrGPSLocationService.sendRequest(satellitesVisible ? 128 : 8192);
		}
	}

	/**
	 * Keeps the map state in a nested bundle under the key that onCreate reads.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An existing bundle under the key is reused and a new one is created otherwise.
		Bundle mapState = outState.getBundle("MapViewBundleKey");
		if (mapState == null) {
			mapState = new Bundle();
			outState.putBundle("MapViewBundleKey", mapState);
		}
		NavigationController control = this.mapController;
		if (control != null) {
			control.onSaveInstanceState(mapState);
		}
	}

	/**
	 * The button's label decides what happens: Start binds the service as a manual connection, and
	 * Stop shuts the receiver link down.
	 */
	public void onStartOnceButtonClick(View view) {
		boolean start = startButton.getText().toString().equals("Start");
		StatusPanel panel = this.receiverPanel;
		if (start) {
			bindLocationService(false);
			panel.setBluetoothStatus(0, 0);
		} else {
			// The STOP action is set on the service intent and delivered by starting the service,
			// as a foreground service on API 26 and later. Connection state 1 then hides the Start
			// button.
			serviceIntent.setAction("jp.garmerix.DrGPS.STOP");
			unbindLocationService();
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(serviceIntent);
			} else {
				startService(serviceIntent);
			}
			panel.setBluetoothStatus(16, 0);
			setConnectionState(1);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) {}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {}

	/**
	 * Clears the map trace from the clear button.
	 */
	public void onTraceClear(View view) {
		clearTrace();
	}

	/**
	 * Follow mode on the map tracks the check box.
	 */
	public void onTrackButtonClick(View view) {
		CheckBox trackCheck = (CheckBox) view;
		NavigationController control = this.mapController;
		if (control != null) {
			control.setFollowEnabled(trackCheck.isChecked());
		}
	}

	/**
	 * Shows or hides the receiver info panel. When shown, it asks the service for version data and
	 * displays what is known.
	 */
	public void onVersionBtnClick(View view) {
		boolean visible = versionVisible = ((Switch) view).isChecked();
		animateVisibility(receiverLayout, visible);
		if (versionVisible) {
			if (locationService != null) {
				DrGPSLocationService.sendRequest(2);
			}
			receiverPanel.showVersion(locationService);
		}
	}

	/**
	 * Re-applies the system bar settings each time the window regains focus.
	 */
	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applySystemBars();
		}
	}
}
