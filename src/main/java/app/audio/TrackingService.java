/*
 * Runs the tracking service lifecycle and passes its status to observers. On a first start,
 * toggleService builds settings, the GPS device, the NTRIP connection and a configurator,
 * registers screen receivers, and starts a worker looper driven by ActionHandler. A repeat start
 * only flags the existing task. On stop it tears these down in order, waits for the worker thread,
 * and reports whether the thread ended. Status and error codes go out as ServiceEvent bundles
 * posted through LiveData, and refreshStatus copies network settings into NtripState.
 */
package app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.data.FileGroupList;
import app.gnss.AttitudeMessage;
import app.gnss.DisplayState;
import app.gnss.GnssDecoder;
import app.gnss.GnssTracker;
import app.gnss.RawLogHeader;
import app.gnss.LocationUpdate;
import app.gnss.StatusMessage;
import app.loader.GpxExporter;
import app.view.compat.ConfigUpdateTask;

import bluetooth.BleGpsDevice;
import bluetooth.BluetoothTransport;
import bluetooth.GpsDevice;

import channel.ChannelHelper;

import gnss.GpsSource;

import message.ServiceEvent;

import link.LinkCallbacks;
import link.LinkFailureListener;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;

import recording.TrackRecorder;

import status.LinkResult;

import ui.ScreenReceiver;

import update.UpdateNotifier;

import jp.garmerix.drgps.R;

import java.util.Map;

public final class TrackingService implements LinkCallbacks, LinkFailureListener {
    public GnssTracker tracker;
    public TrackRecorder recorder;
    public boolean pendingStop;
    public GnssDecoder receiver;
    public SurveySession surveySession;
    public StatusMessage statusMessage;
    public int state;
    public NtripState statusInfo;
    public ServiceEvent statusEvent;
    public ServiceEvent errorEvent;
    /**
     * queueCommand locks on this object and sets both its flag bits and its flag-to-value map, so
     * readers should hold the same monitor.
     */
    public ConfigUpdateTask eventLock;
    public DisplayState currentFix;
    public BeepPlayer toneFeedback;
    public CompassListener listener;
    /**
     * Set on the first start and cleared on stop. A start while it is true only adds source flag
     * 2.
     */
    public boolean started;
    public ActionHandler handler;
    public HandlerThread workerThread;
    public Looper workerLooper;
    public LocationUpdate location;
    public NtripConnection ntripConnection;
    public Context context;
    public DeviceState settings;
    public AttitudeMessage attitude;
    public LocationUpdate locationUpdate;
    public UpdateNotifier notifier;
    public GpxExporter stateUpdater;
    public GpsDevice connection;
    public ScreenReceiver screenReceiver;
    public RawLogHeader rawLogHeader;
    public GpsSource gpsSource;
    public ReceiverReport receiverReport;
    public Runnable pendingTask;
    public Runnable delayedAction;
    public final FileGroupList fileList = new FileGroupList();
    /**
     * Holds the last start id that was not -1. It is reset to -1 at class load and on stop.
     */
    public static int lastStartId;

    static {
        TrackingService.lastStartId = -1;
    }

    /**
     * Maps 0 to 8, 1 to 9, -1 to 10 and -2 to 205, posted as code1 with code2 set to 0. Other
     * values post nothing. The return value is true when the service is not started, so after a
     * stop, reportStatus(1) posts 9 and returns true.
     */
    public final boolean reportStatus(int status) {
        if(status == 0) {
            this.sendCodes(8, 0);
        }
        else if(status == 1) {
            this.sendCodes(9, 0);
        }
        else if(status == -1) {
            this.sendCodes(10, 0);
        }
        else if(status == -2) {
            this.sendCodes(205, 0);
        }

        return !this.started;
    }

    /**
     * These link callbacks are accepted but do nothing here.
     */
    @Override
    public final void onLinkFailed(LinkResult data) {
    }

    @Override
    public final void onLinkSuspended(int mode) {
    }

    @Override
    public final void onLinked() {
    }

    /**
     * Builds the service notification. If anything in the first attempt throws, it builds again
     * with only the title and text.
     */
    public final Notification createNotification() {
        Notification notification;
        Context ctx = this.context;
        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = ctx.getString(R.string.app_title);
        try {
            // The channel id is the app title. The channel is created once, on API 26 and later,
            // and only when missing, and both builders must use the same id.
            if(Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(title) == null) {
                NotificationChannel channel = ChannelHelper.create(title);
                ChannelHelper.configureSound(channel);
                ChannelHelper.configureVibration(channel);
                ChannelHelper.configureLights(channel);
                ChannelHelper.configureBadge(channel);
                ChannelHelper.configureVisibility(channel);
                manager.createNotificationChannel(channel);
            }

            Resources resources = ctx.getApplicationContext().getResources();
            String packageName = ctx.getApplicationContext().getPackageName();
            // Icons are looked up by resource name, so renaming those drawables changes what this
            // finds.
            int smallIcon = resources.getIdentifier("ic_notify2", "drawable", packageName);
            int largeIcon = resources.getIdentifier("ic_app2", "drawable", packageName);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx.getApplicationContext(), title);
            builder.setAutoCancel(false);
            builder.setSmallIcon(smallIcon);
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIcon));
            builder.setContentTitle(title + " Location Service");
            builder.setContentText("Service started");
            notification = builder.build();
        }
        catch(Exception e) {
            if(e.getMessage() != null) {
                e.getMessage();
            }
            notification = null;
        }

        if(notification != null) {
            return notification;
        }

        // Fallback without icons
        NotificationCompat.Builder fallback = new NotificationCompat.Builder(ctx.getApplicationContext(), title);
        fallback.setAutoCancel(false);
        fallback.setContentTitle(title + " Location Service");
        fallback.setContentText("Service started");
        return fallback.build();
    }

    /**
     * Resets the message table and both timestamps, then copies network settings from service.settings,
     * which must already exist. In caster mode host, port and mount point come from the caster
     * fields, otherwise from the NTRIP server fields.
     */
    public static void refreshStatus(TrackingService service) {
        NavState nav;
        // The first call creates the state, and later calls clear its messages and stamp both
        // times with the current moment.
        if(service.statusInfo == null) {
            service.statusInfo = new NtripState();
        }
        else {
            service.statusInfo.clearMessages();
            service.statusInfo.startTime = service.statusInfo.lastEpoch = System.currentTimeMillis();
        }

        NtripState info = service.statusInfo;
        if(info != null) {
            DeviceState deviceState = service.settings;
            info.modeBits = deviceState.nav.mode;
            info.isServer = deviceState.rateState.server;
            info.clearMessages();
            service.statusInfo.startTime = service.statusInfo.lastEpoch = System.currentTimeMillis();
            if(service.settings.rateState.server) {
                // Only server mode carries the caster value as the pending note; otherwise the
                // note is empty.
                info.pendingNote = service.settings.rateState.caster.value;
            }
            else {
                info.pendingNote = "";
            }

            if(service.settings.nav.isCasterMode()) {
                nav = service.settings.nav;
                info.host = nav.host;
                info.port = nav.port;
                info.mountPoint = nav.mountPoint;
                // A server with auto start and no mount point asks the handler to refresh, so
                // handler must already exist in that case.
                if(service.settings.rateState.server && nav.autoStart && info.mountPoint.equals("")) {
                    service.handler.refresh();
                }
            }
            else {
                nav = service.settings.nav;
                info.host = nav.serverHost;
                info.port = nav.serverPort;
                info.mountPoint = nav.serverMountPoint;
            }

            // P2P overrides whichever endpoint was chosen. For example, id 7 gives host "P2P:7",
            // port 0 and an empty mount point.
            if(service.settings.nav.p2p) {
                info.host = "P2P:" + service.settings.nav.p2pId;
                info.port = 0;
                info.mountPoint = "";
            }
        }
    }

    /**
     * Flags combine by OR, and a repeated flag overwrites its earlier value. Calling with (4,1)
     * and then (4,7) leaves bit 4 set and maps 4 to 7.
     */
    public final void queueCommand(int flag, int value) {
        ConfigUpdateTask task = this.eventLock;
        synchronized(task) {
            task.source |= flag;
            ((Map)task.linkUri).put(flag, value);
        }
    }

    public final void cancelNotification() {
        // This cancels every notification of the app, and any exception is ignored.
        try {
            ((NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        catch(Exception e) {
        }
    }

    /**
     * The single errorEvent is reused, so each call overwrites its codes. A message is stored only
     * when non-empty, which leaves an earlier message in the bundle.
     */
    public static void sendError(TrackingService service, int code1, String errMsg) {
        ServiceEvent event = service.errorEvent;
        BaseBundle bundle = event.bundle;
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code1);
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
        if(errMsg != "" && !errMsg.equals("")) {
            bundle.putString("ErrorMsg", errMsg);
        }

        // The same object is posted every time. LiveData keeps only the latest value posted before
        // the main thread runs, so observers see the newest bundle contents. With no LiveData
        // attached, nothing is sent.
        MutableLiveData<ServiceEvent> liveData = event.liveData;
        if(liveData != null) {
            liveData.postValue(event);
        }
    }

    /**
     * This is the same as sendCodes: it writes both codes into the shared statusEvent bundle and
     * posts it.
     */
    public final void sendExtraCodes(int code1, int code2) {
        ServiceEvent event = this.statusEvent;
        BaseBundle bundle = event.bundle;
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code1);
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", code2);
        MutableLiveData<ServiceEvent> liveData = event.liveData;
        if(liveData != null) {
            liveData.postValue(event);
        }
    }

    public final void sendCodes(int code1, int code2) {
        ServiceEvent event = this.statusEvent;
        BaseBundle bundle = event.bundle;
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code1);
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", code2);
        MutableLiveData<ServiceEvent> liveData = event.liveData;
        if(liveData != null) {
            liveData.postValue(event);
        }
    }

    public static void scheduleShutdown(TrackingService service) {
        // Posts a DeferredAction tagged 10 to the notifier's handler. It does nothing without a
        // notifier, and errors are ignored.
        try {
            UpdateNotifier updateNotifier = service.notifier;
            if(updateNotifier != null) {
                updateNotifier.handler.post(new androidx.activity.DeferredAction(10, updateNotifier));
            }
        }
        catch(Exception e) {
        }
    }

    public final void toggleService(int startId, boolean starting, boolean isExternalStart) {
        // One receiver is created lazily and reused, so the stop path unregisters the same
        // instance it registered.
        if(this.screenReceiver == null) {
            this.screenReceiver = new ScreenReceiver(this);
        }
        ScreenReceiver receiverToRegister = this.screenReceiver;
        Context ctx = this.context;
        int stopCode = 0;
        if(starting) {
            int wasStarted = this.started ? 1 : 0;
            // A start id of -1 leaves the stored id unchanged.
            if(startId != -1) {
                TrackingService.lastStartId = startId;
            }

            if(wasStarted == 0) {
                this.started = true;
                new Handler();
                // Settings are read again from the context on every first start.
                this.settings = new DeviceState(ctx);
                if(isExternalStart) {
                    this.settings.startMode = 1;
                }

                GpsDevice device;
                // The fixed-device path uses a BLE device with its own transport, which has no
                // auto-connect, zero retries and the adapter from BluetoothManager.
                if(this.settings.useFixedDevice) {
                    BleGpsDevice bleDevice = new BleGpsDevice("24:4C:AB:07:60:4A");
                    device = bleDevice;
                    if(bleDevice.transport == null) {
                        BluetoothTransport transport = new BluetoothTransport();
                        transport.autoConnect = false;
                        transport.retryCount = 0;
                        transport.handler = new Handler();
                        transport.listener = null;
                        transport.name = "";
                        transport.context = ctx;
                        transport.adapter = ((BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        bleDevice.transport = transport;
                    }
                }
                else {
                    // Otherwise the bonded-device search uses the saved name, address and prefix
                    // flag.
                    BondedDeviceFinder finder = new BondedDeviceFinder(this.settings.deviceName);
                    finder.transport = null;
                    finder.rnbtMatched = false;
                    finder.matchRnbtPrefix = this.settings.matchPrefix;
                    finder.deviceAddress = this.settings.deviceAddress;
                    device = finder;
                }

                this.connection = device;
                // statusInfo is passed as it is, so it stays null unless refreshStatus ran before
                // this.
                this.ntripConnection = new NtripConnection(this.statusInfo);
                // Mode 0 always uses GpxExporter. Otherwise mosaic takes precedence over F9,
                // and GpsConfigurator is the default.
                if(this.settings.isMode(0)) {
                    this.stateUpdater = new GpxExporter(this.settings, 4, this.connection);
                }
                else {
                    this.stateUpdater = this.settings.useMosaic ? new MosaicConfigurator(this.settings, this.connection) : (this.settings.useF9 ? new F9Configurator(this.settings, this.connection) : new GpsConfigurator(this.settings, this.connection));
                }

                // Both screen actions go to one receiver, and the single unregister on stop
                // removes both.
                ctx.registerReceiver(receiverToRegister, new IntentFilter(Intent.ACTION_SCREEN_ON));
                ctx.registerReceiver(receiverToRegister, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                // The thread name and the priority value -4 are passed to HandlerThread unchanged.
                this.workerThread = new HandlerThread("WorkerThred", -4);
                this.workerThread.start();
                Looper looper = this.workerThread.getLooper();
                this.workerLooper = looper;
                this.handler = new ActionHandler(this, looper);
                // An empty first message starts the handler's work on the worker looper.
                this.handler.sendMessage(this.handler.obtainMessage());
            }
            else {
                this.eventLock.addSourceFlags(2);
            }

            String.format("startCommand Pocess=%d, startId=%d started=%d isExternalStart=%d",
                    Integer.valueOf(android.os.Process.myPid()), Integer.valueOf(startId), Integer.valueOf(wasStarted),
                    Integer.valueOf(isExternalStart ? 1 : 0));
        }
        else {
            try {
                // Order matters: marking not started and flagging the configurator busy come
                // before closing the device and stopping the worker.
                this.started = false;
                if(this.stateUpdater != null) {
                    this.stateUpdater.busy = true;
                }

                TrackingService.lastStartId = -1;
                if(this.connection != null) {
                    this.connection.close();
                }

                // Leaving early keeps stopCode at 0 once the worker thread has ended
                threadStopped: {
                    try {
                        // The code quits, interrupts, then polls up to 100 times 10 ms; it
                        // interrupts again and polls once more, for about two seconds at most. A
                        // thread already dead at this check skips both loops and still ends with
                        // stopCode 1.
                        if(this.workerThread.isAlive()) {
                            this.workerThread.quit();
                            this.workerThread.interrupt();
                            for(int attempt = 0; attempt < 100; attempt++) {
                                if(!this.workerThread.isAlive()) {
                                    break threadStopped;
                                }

                                GpsDevice.sleep(10);
                            }

                            this.workerThread.interrupt();
                            for(int attempt = 0; attempt < 100; attempt++) {
                                if(!this.workerThread.isAlive()) {
                                    break threadStopped;
                                }

                                GpsDevice.sleep(10);
                            }
                        }
                    }
                    catch(Exception e) {
                    }

                    stopCode = 1;
                }

                // sendExtraCodes posts 3 with stopCode, where 0 means the thread ended during
                // polling.
                this.ntripConnection.close();
                this.cancelNotification();
                this.sendExtraCodes(3, stopCode);
                // If the receiver is not registered, unregisterReceiver throws. The outer catch
                // then skips clearing FileScanner entries and releasing the raw log header.
                ctx.unregisterReceiver(receiverToRegister);
                FileScanner.entries.clear();
                if(this.rawLogHeader != null) {
                    this.rawLogHeader.release();
                }
            }
            catch(Exception e1) {
            }
        }
    }
    // the SD-card listing store the SD-file screen observes (DeferredAction case 23)
    public final store.StoreHolder storeHolder = new store.StoreHolder();
}
