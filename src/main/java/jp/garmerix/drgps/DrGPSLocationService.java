/*
 * Android service that owns one process-wide TrackingService in the static appState, which the
 * static helpers here read and post to. onCreate builds that state only when none exists yet,
 * including the receiver report, recorder, location holders and a single shared CompassListener.
 * After that it creates a new ServiceController for each service instance and, on API 26+, enters
 * the foreground. onStartCommand decides by intent action: it copies preference extras into the
 * default SharedPreferences, turns worker-task extras into queued commands, then either starts
 * tracking (sticky) or shuts down (not sticky). Every helper except getReceiver expects appState
 * to be set already.
 */
package jp.garmerix.drgps;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import compass.CompassData;

import control.ServiceController;

import app.audio.ActionHandler;
import app.audio.BeepPlayer;
import app.audio.CompassListener;
import app.audio.DeviceState;
import app.audio.FileScanner;
import app.audio.ReceiverReport;
import app.audio.HeadingFilter;
import app.audio.NtripState;
import app.audio.TrackingService;

import gnss.BaselineInfo;
import app.gnss.ClockMessage;
import app.gnss.DeviceInfo;
import app.gnss.DisplayState;
import gnss.FixInfo;
import app.gnss.GnssDecoder;
import gnss.GpsSource;
import app.gnss.LocationUpdate;
import app.gnss.PowerModeMessage;
import gnss.PositionInfo;
import app.gnss.ProbeMessage;
import app.gnss.StatusMessage;
import gnss.SignalInfo;
import app.gnss.TimeUpdate;
import app.gnss.AttitudeMessage;

import app.view.compat.ConfigUpdateTask;

import message.ServiceEvent;

import recording.TrackRecorder;

import app.status.ControlFlags;
import app.status.RateStatus;

import app.ui2.LocationBinder;

public class DrGPSLocationService extends Service {

	/**
	 * Static, so it outlives each service instance, and onCreate rebuilds it only while it is
	 * null.
	 */
	public static TrackingService appState;
	/**
	 * Built once in the constructor and handed out by every onBind call.
	 */
	public final LocationBinder binder;
	/**
	 * Replaced on each onCreate; it carries the startId and the exiting flag that shutdown and
	 * onStartCommand read.
	 */
	public ServiceController  controller;
   /////////////////
    // Constructor //
    /////////////////

	public DrGPSLocationService() {
		binder = new LocationBinder(this);
	}


	/**
	 * Requires appState to be set. The report's flag level follows the display mode only while the
	 * handler has a target, and falls back to 0 otherwise. apply() runs only when the level
	 * actually changes.
	 */
	public static ReceiverReport refreshAndGetState() {

        ReceiverReport	report = DrGPSLocationService.appState.receiverReport;
        if ( report != null ) {
            ActionHandler handler = DrGPSLocationService.appState.handler;
            if (handler != null) {

                DeviceState settings = DrGPSLocationService.appState.settings;
                if( settings != null ) {

                    // Stays 0 when the handler has no target, so the report falls back to level 0.
                    int debugmode = 0;

                    if (handler.target != null) {
                        debugmode =  settings.displayMode.value ;
                    }

                    // Writes and applies only on a change. Example: displayMode 2 with a target
                    // set and level 0 becomes level 2 and one apply() call, and a repeat call with
                    // the same state does nothing.
                    if (report.flags.level != debugmode) {

                        report.flags.level = debugmode;
                        report.flags.apply();
                    }
                }

            }
        }
		return report;
    }

	/**
	 * The connected receiver's report, or null while no receiver link is up.
	 */
	public static ReceiverReport getReceiver() {
		TrackingService state = appState;
		// Returns null when there is no state, no handler, or a handler that is not ready yet.
		if (state == null || state.handler == null || !state.handler.ready) {
			return null;
		}
		return state.receiverReport;
	}

	public static void sendRequest( int requestId ){
		// The request id is merged into the event lock as source flags, and no other work happens
		// here.
		appState.eventLock.addSourceFlags( requestId);
	}
	public static void sendCommand(int command, int param){

		appState.queueCommand(command, param );
	}
	public static void setGpsActive( boolean active ){

		// pendingStop takes the value of active directly.
		appState.pendingStop = active;
		{
			// Each call posts two flag words to the event lock, one from each pair, chosen by
			// active.
			int	event = active ? 0x00000080 : 0x00002000;
			appState.eventLock.addSourceFlags(event);
			event = active ? 0x00100000 : 0x00200000;
			appState.eventLock.addSourceFlags(event);
		}
	}

    public final void shutdown() {

		// The notifier is cleared before tracking is turned off. The service then stops itself,
		// and the whole process exits only when the controller asked for it.
		appState.notifier = null;
		appState.toggleService(controller.startId,false,false );

		stopSelf();

		if( controller.exiting ) {
			controller.exiting = false;
			System.exit(0);

		}
	}

	@Override
	public final IBinder onBind(final Intent intent) {
		return this.binder;
	}

	@Override

	public final void onRebind(final Intent intent) {
	}

    ////////////////////////////
    // Overridden base method //
    ////////////////////////////
    @Override
	public final void onCreate() {
		// Only the first instance in the process builds the shared state, and later instances
		// reuse it as is.
		if (appState == null) {
			final Application app = this.getApplication();
			Context context =  app.getApplicationContext();
			TrackingService tracking = new TrackingService();

			tracking.started = false;
			tracking.pendingStop = false;
			tracking.notifier = null;
			tracking.statusInfo = new NtripState();
			tracking.tracker = null;
			tracking.toneFeedback = new BeepPlayer();
			tracking.state = 0;
			tracking.statusEvent = new ServiceEvent();
			tracking.errorEvent = new ServiceEvent();
			tracking.eventLock = new ConfigUpdateTask(tracking, 0);
			tracking.currentFix = new DisplayState();
			tracking.attitude = new AttitudeMessage();
			StatusMessage statusMessage = new StatusMessage();
			statusMessage.status = 0;
			statusMessage.length = 0;
			statusMessage.body = null;
			tracking.statusMessage = statusMessage;
			tracking.receiver = new GnssDecoder();
			TrackRecorder recorder = new TrackRecorder();
			recorder.target = null;
			recorder.extras = new Bundle();
			recorder.callback = null;
			tracking.recorder = recorder;
			LocationUpdate locationUpdate = new LocationUpdate("gps");
			locationUpdate.location = null;
			tracking.location = locationUpdate;
			tracking.locationUpdate = locationUpdate;
			tracking.gpsSource = new GpsSource();

			ReceiverReport report = new ReceiverReport();
			ControlFlags controlFlags = new ControlFlags();
			controlFlags.target = null;
			controlFlags.enabled = false;
			controlFlags.paused = false;
			controlFlags.logging = false;
			controlFlags.recording = false;
			controlFlags.streaming = false;
			controlFlags.connected = false;
			controlFlags.fixed = false;
			controlFlags.changed = false;
			controlFlags.level = 0;
			report.flags = controlFlags;
			RateStatus rateStatus = new RateStatus();
			rateStatus.active = false;
			rateStatus.paused = false;
			rateStatus.startTime = 0L;
			rateStatus.lastTime = 0L;
			// Fixed room for 10 rate samples, with the count and the full flag starting empty.
			rateStatus.samples = new int[10];
			rateStatus.sampleCount = 0;
			rateStatus.full = false;
			report.rateStatus = rateStatus;
			report.positionInfo = new PositionInfo();
			report.fixInfo = new FixInfo();
			report.signalInfo = new SignalInfo();
			report.baseline = new BaselineInfo();
			report.clockMessage = new ClockMessage();
			report.timeUpdate = new TimeUpdate();
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.messageId = 113;
			deviceInfo.length = 40;
			report.deviceInfo = deviceInfo;
			report.powerMode = new PowerModeMessage();
			report.probeMessage = new ProbeMessage();
			tracking.receiverReport = report;

			tracking.pendingTask = null;
			tracking.delayedAction = null;

			tracking.context= context;
			tracking.settings = new DeviceState(context);

			// Create the shared compass listener once
			Context appContext = context.getApplicationContext();
			// The compass listener is a static singleton too, so it is created at most once and
			// starts with a reference count of 0.
			if (CompassListener.instance == null) {
				CompassListener compass = new CompassListener();
				compass.data = null;
				compass.refCount = 0;
				compass.filter = new HeadingFilter(compass);
				compass.sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
				compass.context = appContext;
				CompassData compassData = new CompassData();
				compassData.context = appContext;
				compassData.azimuth = 0.0F;
				compassData.pitch = 0.0F;
				compass.data = compassData;
				CompassListener.instance = compass;
			}
			tracking.listener = CompassListener.instance;

			// The file scan cache is emptied only when fresh state is built. appState is assigned
			// after everything is filled in.
			FileScanner.cache.clear();
			appState = tracking;

		}
		controller = new ServiceController(this);
		if (Build.VERSION.SDK_INT >= 26) {
			try {
				// Notification id 1 is shared with the pre-26 path in onStartCommand, and a
				// failure to go foreground is swallowed.
				startForeground(1,  appState.createNotification());
			}
      		catch (Exception e){
			}

		}
	}

	@Override
	public final void onDestroy() {


		appState.notifier = null;
		// Tracking is toggled off only if it was started, and the notification is cancelled either
		// way.
		if (appState.started) {
			appState.toggleService(controller.startId, false, false);
		}
		appState.cancelNotification();

		controller.exiting = false;

	}


	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
/*
 * ジョブスケジューラによりキルされても強制的に開始させる
 */
		boolean makeForeground = (Build.VERSION.SDK_INT >= 26);
		boolean makeStarted = false;
		boolean makeBound = false;
		if (makeForeground){
			try {
				startForeground(1,  appState.createNotification());
			}
			catch (Exception e){

			}

		}


		// A null intent (such as a sticky restart) or one without an action goes to the else
		// branch and starts tracking.
		if(intent != null && intent.getAction()!=null) {
			intent.getAction();
			// Pre-connect returns early and stays sticky only when a previous run started but the
			// handler is not ready yet. In every other case it matches no later action, so
			// makeStarted stays false and the service shuts down.
			if(intent.getAction().equals("DroggerGpsServicePreConnect")) {
				// プリコネクトインテントでは前回の起動が無ければ起動しない状態とする。

				if( appState != null ) {

					ActionHandler handler = appState.handler;
					boolean initOk = ( handler != null && handler.ready );
					if ( !initOk && appState.started )
						return Service.START_STICKY;
				}
			}

			// This action also forces a start through makeBound.
			if(intent.getAction().equals("DroggerGpsService")) {
				makeBound = true;
				if( appState != null && intent != null) {
					Bundle extra = intent.getExtras();
					if ( extra != null) {
						boolean prefApply = false;
						try {
							if( extra.keySet() != null) {
								SharedPreferences st = PreferenceManager.getDefaultSharedPreferences(this);
								SharedPreferences.Editor editor = st.edit();
								for (String key : extra.keySet()) {
									// Only keys starting with PREF_ or FIRM_UPDATE_TARGET that
									// already exist in preferences are copied. Only String and
									// Boolean values are written, but any type still sets
									// prefApply.
									if ( ( key.indexOf("PREF_") == 0 || key.indexOf("FIRM_UPDATE_TARGET" ) == 0 ) && st.contains(key) )  {

										Object value = extra.get(key);
										if( value instanceof String ) {
											st.getString(key,"");

											editor.putString(key, (String) value);
										} else if( value instanceof Boolean ) {
											st.getBoolean(key,false);
											editor.putBoolean(key, (Boolean)value);
										}
										prefApply = true;
									}

								}

								// commit() writes synchronously, so the settings reload below sees
								// the new values.
								editor.commit() ;
							}
						}
						catch (Exception e) {

						}
						// Settings are reloaded and flag 1 is posted only when at least one
						// matching key was present.
						if( prefApply){
							DeviceState settings = appState.settings;
							if( settings != null ) {
								settings.reload();
								appState.eventLock.addSourceFlags(1);
							}
						}
					}

					// Worker-task extras are acted on only while tracking is already started.
					if( appState.started) {
						extra = intent.getExtras();
						if ( extra != null) {
							try {
								if( extra.keySet() != null) {

									for (String key : extra.keySet()) {
										if (key.equals("WORKER_TASK_RESET") ) {


											// The extra's value is cast to Integer and queued as
											// the parameter of command 0x200; a failed cast is
											// caught by the surrounding try.
											sendCommand(0x200, (Integer) extra.get(key));
										}
										if (key.equals("WORKER_TASK_EXT_FIRM_UPD")) {

											Object value = extra.get(key);
											if (value instanceof String) {
												SharedPreferences st = PreferenceManager.getDefaultSharedPreferences(this);
												// A String value is stored under the same key before
												// command 0x200 is queued with parameter 0, and the
												// command is queued whatever the value type.
												st.edit().putString(key, (String) value).commit();
											}
											sendCommand(0x200, 0);
										}
									}
								}
							}
							catch (Exception e) {

							}
						}
					}
				}
			}
			
			// Either the explicit START action or the service action above leads to a start.
			if(intent.getAction().equals("jp.garmerix.DrGPS.START") || makeBound ) {

				makeStarted = true;

			}
		}
		else {
			makeStarted = true;
		}
		if(makeStarted) {
			// サービス起動

			controller.startId = startId;
			appState.notifier = controller;

			appState.toggleService(startId,makeStarted,makeBound );

			// Below API 26 there is no foreground call, so the same notification id 1 is posted
			// through NotificationManager instead.
			if( !makeForeground ) {
				if( appState != null )
				{
					try {
						NotificationManager mNotificationManager = (NotificationManager)
								appState.context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(1,  appState.createNotification());
					}
					catch (Exception e){

					}
				}
			}

			String message = String.format("onStartCommand Intent=%s",
					intent != null?intent.toString():"null");
            return Service.START_STICKY;

		}
		else {
			// Removes the foreground notification before shutting down.
			if( makeForeground ) {

				 stopForeground(true);
			}
			String message = String.format("%s flags=%d startId = %d",
					  intent != null?intent.toString():"null", flags, startId);

			shutdown();
			// Not sticky, so the system does not restart the service after this shutdown.
			return Service.START_NOT_STICKY;
		}
	}

}
