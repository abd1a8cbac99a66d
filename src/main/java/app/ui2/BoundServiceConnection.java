package app.ui2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.audio.TrackingService;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;

/**
 * The main screen's connection to DrGPSLocationService. On connect it keeps the service, turns
 * the screen's streams on (satellites, motion), starts the service's work with the START action
 * (binding alone starts nothing; an automatic bind before a receiver was picked starts none) and
 * subscribes the screen's observers to the service's LiveData for the lifetime of the activity.
 * A lost connection tears the main screen's link state down.
 */
public final class BoundServiceConnection implements ServiceConnection {
    public final MainActivity activity;
    public final int kind;

    public BoundServiceConnection(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        MainActivity activity = this.activity;
        // An automatic bind (onStart) starts no stopped service before a receiver was picked in
        // the device list (the service would look for none): Start stays shown for the pick.
        if (activity.autoConnect && !DrGPSLocationService.appState.started
                && !PreferenceManager.getDefaultSharedPreferences(activity).contains("BluetoothPairedName")) {
            activity.unbindLocationService();
            activity.setConnectionState(0);
            return;
        }
        activity.locationService = ((LocationBinder) binder).service;
        DrGPSLocationService.setGpsActive(true);
        Intent intent = new Intent(activity, DrGPSLocationService.class);
        intent.setAction("jp.garmerix.DrGPS.START");
        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        TrackingService state = DrGPSLocationService.appState;
        state.settings.liveData.observe(activity, activity.gpsTask);
        state.location.liveData.observe(activity, activity.logTask);
        state.errorEvent.liveData.observe(activity, activity.ntripTask);
        state.statusEvent.liveData.observe(activity, activity.startupTask);
        state.statusInfo.liveData.observe(activity, activity.ntripPanel.updateTask);
        state.receiverReport.rateStatus.liveData.observe(activity, activity.receiverPanel.rateTask);
        state.receiverReport.flags.liveData.observe(activity, activity.receiverPanel.controlTask);
        state.receiver.liveData.observe(activity, activity.skyPanel.listTask);
        state.receiver.liveData.observe(activity, activity.skyPanel.skyTask);
        state.currentFix.liveData.observe(activity, activity.statusViews.gpsStatusObserver);
        state.attitude.liveData.observe(activity, activity.statusViews.attitudeObserver);
        state.statusMessage.liveData.observe(activity, activity.statusViews.sensorStatusObserver);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.onReceiverDisconnected();
        activity.locationService = null;
    }
}
