package app.audio;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.data.FileGroupList;
import app.gnss.BaseStation;
import app.gnss.FileGroup;
import app.gnss.FileInfo;
import app.gnss.ReceiverLog;
import app.gnss.DisplayState;
import app.gnss.GnssTracker;
import app.gnss.MessageHeader;
import app.gnss.NmeaParser;
import app.gnss.NtripStatusData;
import app.gnss.RtcmMessageStat;
import app.gnss.Sequencer;
import app.view.compat.ConfigUpdateTask;

import bluetooth.ClassicGpsDevice;
import bluetooth.GpsDevice;

import jp.garmerix.drgps.util.LogFileUtil;

import update.UpdateNotifier;

/**
 * The service's worker loop, on the "WorkerThred" looper: opens the receiver link and has the
 * driver configure it, then every few ms reads the receiver stream (NMEA and UBX), publishes the
 * position (LiveData and the mock-location test provider), feeds a running waypoint average,
 * applies the commands queued in the service's eventLock, and runs the phone's NTRIP client.
 */
public final class ActionHandler extends Handler {
    private static final int LOOP_MS = 20;
    private static final int RETRY_MS = 3000;

    public final TrackingService service;
    // the open link, null while not connected
    public GpsDevice target;
    // the link is open and configured
    public boolean ready;
    public boolean configuring;
    public final Bridge bridge = new Bridge();
    public final UpdateNotifier notifier = new UpdateNotifier();
    public Sequencer sequencer;
    public BaseStation baseStation;
    // the phone's NTRIP client runs
    public boolean ntripWanted;
    private long lastNtripTry;
    private long lastFixTime;
    private long lastGgaTime;
    private int fixInterval;
    private long lastNotifyTime;
    private long lastNavSatTime;
    private boolean navSatList;
    private int notifiedQuality = -1;
    private boolean mockFailed;
    private final byte[] readBuffer = new byte[4096];
    // the receiver's last fix, sent to the caster as GGA
    private final NavState position = new NavState();
    // the phone-side raw log (command 1 starts it, 0 stops it)
    private ReceiverLog rawLog;

    public static final class Bridge {
        // the phone-side NMEA log
        public ReceiverLog target;
    }

    public ActionHandler(TrackingService service, Looper looper) {
        super(looper);
        this.service = service;
        this.bridge.target = new ReceiverLog(LogFileUtil.getLogFolderPath(service.context));
        this.bridge.target.prefs = PreferenceManager.getDefaultSharedPreferences(service.context);
        this.rawLog = new ReceiverLog(LogFileUtil.getLogFolderPath(service.context), true);
        this.rawLog.prefs = this.bridge.target.prefs;
        this.notifier.refresh = this::updateNotification;
    }

    @Override
    public void handleMessage(Message msg) {
        TrackingService s = this.service;
        if (!s.started) {
            disconnect();
            getLooper().quitSafely();
            return;
        }
        int delay = LOOP_MS;
        try {
            if (this.target == null && !connect()) {
                delay = RETRY_MS;
            } else if (this.sequencer == null || !Sequencer.shared.isWaiting()) {
                read();
            }
            int pending = s.eventLock.getPendingFlags();
            if ((pending & 0x80000) != 0) {
                this.ntripWanted = true;
            }
            if ((pending & 0x1800) != 0) {
                changeToBase();
            }
            if ((pending & 0x1000000) != 0) {
                int command = s.eventLock.getMappedValue(0x1000000);
                s.receiverReport.applyLogCommand(command);
                if (command == 19 || command == 3) {
                    this.bridge.target.loggingEnabled = command == 19;
                }
                if (command == 1 || command == 0) {
                    this.rawLog.loggingEnabled = command == 1;
                    this.rawLog.close();
                }
                updateRecording();
            }
            if ((pending & 0x2000000) != 0) {
                // a new SD-card command: its answers start a new list
                synchronized (s.fileList) {
                    s.fileList.clear();
                }
            }
            ConfigUpdateTask.applyUpdateFlags(s.eventLock);
            runNtrip();
        } catch (RuntimeException e) {
            TrackingService.sendError(s, 204, String.valueOf(e.getMessage()));
        }
        if (s.started) {
            sendEmptyMessageDelayed(0, delay);
        } else {
            disconnect();
            getLooper().quitSafely();
            // a command ended the session (exit, NMEA shutdown): the service stops itself
            TrackingService.scheduleShutdown(s);
        }
    }

    // Opens the link and runs the driver's configuration; codes 1002 (no paired device), 1001
    // (can't connect) or 1000 (connected, with the driver's result) go to the status observers.
    private boolean connect() {
        TrackingService s = this.service;
        GpsDevice device = s.connection;
        if (device instanceof ClassicGpsDevice && ((ClassicGpsDevice) device).findDevice() == null) {
            s.sendCodes(1002, 0);
            return false;
        }
        if (!device.open()) {
            s.sendCodes(1001, 0);
            return false;
        }
        this.target = device;
        s.receiverReport.connection = device;
        s.receiverReport.flags.target = device;
        s.receiverReport.flags.connected = true;
        s.receiverReport.flags.liveData.postValue(s.receiverReport.flags);
        this.bridge.target.restart();
        // "Log on Android": the phone's log runs from the connection on
        this.bridge.target.loggingEnabled |= s.settings.loggingEnabled;
        s.receiverReport.logState.nmeaLogging = this.bridge.target.loggingEnabled;
        if (s.tracker == null) {
            s.tracker = new GnssTracker(s.context, s.location.provider);
        }
        this.mockFailed = false;
        if (s.rawLogHeader == null) {
            s.rawLogHeader = new app.gnss.RawLogHeader();
        }
        s.rawLogHeader.reload(s.context);
        this.configuring = true;
        int result = s.stateUpdater.count(s.context, s);
        this.configuring = false;
        // the SD log row is offered for a receiver that reports an SD card
        s.receiverReport.flags.enabled = s.settings.capabilities.sdCardSupported;
        s.receiverReport.flags.liveData.postValue(s.receiverReport.flags);
        // the message rate counts while output is asked of the receiver, as after a config reset
        s.receiverReport.rateStatus.active = (s.settings.outputMask & 0xF) > 0;
        pollVersion(device);
        s.receiver.reset();
        s.gpsSource.flush();
        this.ready = true;
        this.ntripWanted = s.settings.nav.autoStart;
        TrackingService.refreshStatus(s);
        // the NTRIP panel shows the mode, endpoint and state from now on
        updateStatus();
        s.sendCodes(1000, result);
        s.settings.listener.onChanged(s.settings);
        return true;
    }

    // MON-VER: the receiver's firmware version
    private void pollVersion(GpsDevice device) {
        app.gnss.ProbeMessage probe = this.service.receiverReport.probeMessage;
        synchronized (device) {
            device.buffer.clear();
            probe.writeTo(device.buffer, true);
            device.flush(false);
            if (device.poll(probe, 1000)) {
                this.service.receiverReport.applyVersion(probe);
                probe.liveData.postValue(probe);
            }
        }
    }

    private void read() {
        GpsDevice device = this.target;
        if (device == null || device.updating) {
            return;
        }
        InputStream in = device.receiveStream;
        try {
            int n;
            synchronized (device) {
                n = in == null ? -1 : Math.min(in.available(), this.readBuffer.length);
                if (n > 0) {
                    n = in.read(this.readBuffer, 0, n);
                }
            }
            if (n < 0) {
                throw new IOException("closed");
            }
            this.service.gpsSource.feed(this.readBuffer, n);
        } catch (IOException e) {
            linkLost();
            return;
        }
        byte[] message;
        while ((message = this.service.gpsSource.poll()) != null) {
            if (message[0] == '$') {
                onSentence(new String(message, StandardCharsets.US_ASCII));
            } else if (message[0] == (byte) 0xD3) {
                onRtcm(message);
            } else {
                onFrame(message);
            }
        }
    }

    private void onSentence(String line) {
        TrackingService s = this.service;
        this.bridge.target.write(line);
        if (line.length() > 6 && line.startsWith("GSV", 3)) {
            if (System.currentTimeMillis() - this.lastNavSatTime < 1500L) {
                return;
            }
            synchronized (s.receiver) {
                if (this.navSatList) {
                    s.receiver.reset();
                    this.navSatList = false;
                }
                s.receiver.parseGsv(line);
            }
            s.receiver.liveData.postValue(s.receiver);
            return;
        }
        boolean gga = line.length() > 6 && line.startsWith("GGA", 3);
        synchronized (s.currentFix) {
            if (!NmeaParser.apply(line, s.currentFix)) {
                return;
            }
        }
        if (gga) {
            this.lastGgaTime = System.currentTimeMillis();
            onFix();
        }
    }

    private void onFrame(byte[] frame) {
        TrackingService s = this.service;
        if (this.rawLog.loggingEnabled) {
            this.rawLog.write(frame);
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int cls = frame[2] & 0xFF;
        int id = frame[3] & 0xFF;
        s.statusMessage.status = cls << 8 | id;
        s.statusMessage.length = frame.length - 8;
        s.statusMessage.body = frame;
        if (cls == 1 && id == 7 && s.receiverReport.positionInfo.readBody(buffer) != null) {
            DisplayState fix = s.currentFix;
            synchronized (fix) {
                fix.horizontalAccuracy = s.receiverReport.positionInfo.horizontalAccuracy;
                fix.verticalAccuracy = s.receiverReport.positionInfo.verticalAccuracy;
                fix.headingAccuracy = s.receiverReport.positionInfo.headingAccuracy;
                fix.fixFlags = s.receiverReport.positionInfo.fixType | ((s.receiverReport.positionInfo.flags & 1) != 0 ? 0x80 : 0);
                fix.validFlags = s.receiverReport.positionInfo.validFlags;
                fix.velocityNorth = s.receiverReport.positionInfo.velocityNorth;
                fix.velocityEast = s.receiverReport.positionInfo.velocityEast;
                fix.velocityUp = -s.receiverReport.positionInfo.velocityDown;
            }
            // without GGA (NMEA switched off by the driver) NAV-PVT carries the position
            if (System.currentTimeMillis() - this.lastGgaTime > 1500L) {
                gnss.PositionInfo pvt = s.receiverReport.positionInfo;
                synchronized (fix) {
                    fix.fixed = pvt.fixType >= 2 && (pvt.flags & 1) != 0;
                    fix.fixQuality = !fix.fixed ? 0 : pvt.carrierSolution() == 2 ? 4 : pvt.carrierSolution() == 1 ? 5 : 1;
                    fix.latitude = pvt.latitude;
                    fix.longitude = pvt.longitude;
                    fix.ellipsoidHeight = pvt.height;
                    fix.altitude = pvt.heightMsl;
                    fix.satellites = pvt.satellites;
                    fix.pdop = pvt.pdop;
                    fix.speed = pvt.speed;
                    fix.heading = pvt.heading;
                    fix.time = System.currentTimeMillis();
                }
                onFix();
            }
        } else if (cls == 1 && id == 0x35) {
            s.receiverReport.signalInfo.readBody(buffer);
            MessageHeader header = new MessageHeader();
            header.group = 2;
            header.type = 1;
            header.subtype = 53;
            header.length = (short) (frame.length - 8);
            // NAV-SAT takes the list over from GSV while it comes; each starts from an empty list,
            // as GSV's per-system bookkeeping doesn't hold for NAV-SAT's
            this.lastNavSatTime = System.currentTimeMillis();
            synchronized (s.receiver) {
                s.receiver.reset();
                this.navSatList = true;
                s.receiver.decode(buffer, header, true, false);
            }
            s.receiver.liveData.postValue(s.receiver);
        } else if (cls == 1 && id == 0x14) {
            s.receiverReport.fixInfo.readBody(buffer);
        } else if (cls == 1 && id == 0x3C) {
            if (s.receiverReport.baseline.readBody(buffer) != null) {
                s.statusMessage.applyBaseline(s.receiverReport.baseline.payload());
                s.statusMessage.satellitesUsed = s.currentFix.satellites;
                s.statusMessage.satellitesTotal = s.receiver.satelliteCount;
                s.statusMessage.liveData.postValue(s.statusMessage);
            }
        } else if (cls == 6 && id == 0x71 && s.receiverReport.deviceInfo.readBody(buffer) != null) {
            s.receiverReport.deviceInfo.liveData.postValue(s.receiverReport.deviceInfo);
        } else if (cls == 1 && id == 5 && frame.length >= 40) {
            onAttitude(buffer);
        } else if (cls == 6 && id == 0xB6 && frame.length > 11) {
            onSdReply(buffer);
        } else if (cls == 6 && id == 0xBB && frame.length >= 21) {
            onNtripStatus(buffer, (frame.length - 21) / 10);
        } else if (cls == 0x0A && id == 4) {
            s.receiverReport.probeMessage.readBody(buffer);
            s.receiverReport.applyVersion(s.receiverReport.probeMessage);
            s.receiverReport.probeMessage.liveData.postValue(s.receiverReport.probeMessage);
        }
    }

    // The attitude module's output (NAV-ATT layout; where its valid flags and tilt/hold status sit,
    // reserved bytes 5-7, is inferred: see the receiver stand-in) with the user's offsets added
    // (PREF_*_OFFSET, re-read on flag 0x400000): MainActivity.saveDmpOffsets' new offsets zero the
    // axes it is given.
    private void onAttitude(ByteBuffer b) {
        TrackingService s = this.service;
        app.gnss.AttitudeMessage attitude = s.attitude;
        synchronized (attitude) {
            attitude.flags = b.get(11) & 0xFF;
            attitude.statusBits = b.getShort(12) & 0xFFFF;
            attitude.roll = b.getInt(14) + Math.round(s.settings.rollOffset * 1e5f);
            attitude.pitch = b.getInt(18) + Math.round(s.settings.pitchOffset * 1e5f);
            attitude.yaw = Math.floorMod(b.getInt(22) + Math.round(s.settings.compassOffset * 1e5f), 36000000);
        }
        attitude.liveData.postValue(attitude);
    }

    // The status of the receiver's own NTRIP client or server (0x06 0xBB from the bridge) into the
    // service's NtripState, whose observers (the NTRIP panel, the diagnostic) it notifies. Nothing
    // in the code fixes its id or layout; they are inferred as the plainest for the fields that
    // NtripState.applyStatus reads: u8 mode (connection type << 4 | mode), u8 state, u8 error,
    // u8 kind (2: the address is the receiver's), u32 local address (first octet lowest), u32 ms
    // since the connection started, u8 count (at most 15), then count x {u16 RTCM message type,
    // u32 messages, u32 bytes}. Host and port stay those the app configured (refreshStatus).
    private void onNtripStatus(ByteBuffer b, int room) {
        NtripStatusData status = new NtripStatusData();
        b.position(6);
        status.mode = b.get();
        status.state = b.get() & 0xFF;
        status.error = b.get() & 0xFF;
        status.kind = b.get() & 0xFF;
        status.address = b.getInt();
        status.timestamp = b.getInt() & 0xFFFFFFFFL;
        status.messageCount = Math.min(Math.min(b.get() & 0xFF, room), status.messages.length);
        for (int i = 0; i < status.messageCount; i++) {
            RtcmMessageStat entry = status.messages[i] = new RtcmMessageStat();
            entry.code = b.getShort();
            entry.value = b.getInt();
            entry.extra = b.getInt();
        }
        this.service.statusInfo.applyStatus(status);
    }

    // The receiver's answer to an SD-card command (0x06 0xB6 from the bridge: kind, then for a
    // listing or a delete the count acted on and the files, each u32 size, u8 length, name; for a
    // file being sent u32 total, u32 offset, u8 length, name and the bytes). Listings and deletes
    // add a FileGroup to the service's file list, codes 206 and the kind; a file goes into the
    // download folder with its progress (206/1 with Name, Total, Current), 207 on a write error.
    private void onSdReply(ByteBuffer b) {
        TrackingService s = this.service;
        FileGroupList list = s.fileList;
        b.position(6);
        int kind = b.get();
        synchronized (list) {
            list.extras.putInt("jp.garmerix.KEY_EXTRA_CODE1", 206);
            list.extras.putInt("jp.garmerix.KEY_EXTRA_CODE2", kind);
            if (kind == 1) {
                int total = b.getInt();
                int offset = b.getInt();
                byte[] name = new byte[b.get() & 0xFF];
                b.get(name);
                String fileName = new String(name, StandardCharsets.US_ASCII);
                File file = new File(FileScanner.getDownloadDir(s.context), fileName);
                try (FileOutputStream out = new FileOutputStream(file, offset > 0)) {
                    out.write(b.array(), b.position(), b.limit() - 2 - b.position());
                    list.extras.putString("Name", fileName);
                    list.extras.putInt("Total", total);
                    list.extras.putInt("Current", offset + b.limit() - 2 - b.position());
                } catch (IOException e) {
                    list.extras.putInt("jp.garmerix.KEY_EXTRA_CODE1", 207);
                    list.extras.putString("ErrorMsg", String.valueOf(e.getMessage()));
                }
            } else {
                FileGroup group = new FileGroup();
                group.count = b.get() & 0xFF;
                for (int n = b.get() & 0xFF; n > 0; n--) {
                    FileInfo info = new FileInfo();
                    info.length = b.getInt() & 0xFFFFFFFFL;
                    byte[] name = new byte[b.get() & 0xFF];
                    b.get(name);
                    info.name = new String(name, StandardCharsets.US_ASCII);
                    group.files.add(info);
                }
                list.add(group);
            }
        }
        list.liveData.postValue(list);
        if (s.storeHolder.store != null) {
            s.storeHolder.store.postValue(list);
        }
    }

    // a new position from GGA
    private void onFix() {
        TrackingService s = this.service;
        DisplayState fix = s.currentFix;
        long now = System.currentTimeMillis();
        if (this.lastFixTime != 0) {
            this.fixInterval = (int) (now - this.lastFixTime);
        }
        this.lastFixTime = now;
        this.bridge.target.write(fix);
        synchronized (fix) {
            fix.statusBits = statusBits(fix);
            // position and height shown in green while RTK fixed; the heading is the course
            fix.flags = fix.fixQuality == 4 ? 0x06 : 0;
            fix.rollValue = fix.heading;
        }
        app.status.RateStatus rate = s.receiverReport.rateStatus;
        // the update rate counts the receiver's epochs (positions)
        rate.tick();
        synchronized (rate) {
            rate.totalCount++;
            rate.fixCount += fix.fixQuality == 4 ? 1 : 0;
            rate.mockActive = fix.fixed && s.tracker != null && !this.mockFailed;
        }
        rate.liveData.postValue(rate);
        s.statusMessage.quality = fix.fixQuality;
        s.statusMessage.flags = fix.fixFlags;
        s.toneFeedback.setLevel(fix.fixQuality);
        if (fix.fixed) {
            s.receiverReport.lastFix.summary = String.format(Locale.US, "%.9f,%.9f,%.3f", fix.latitude, fix.longitude, fix.ellipsoidHeight);
            this.position.latitude = fix.latitude;
            this.position.longitude = fix.longitude;
            this.position.altitude = fix.altitude;
            this.position.time = fix.time;
            this.position.quality = fix.fixQuality;
            this.position.satellites = fix.satellites;
            this.position.hdop = fix.hdop;
        }
        updatePosition(false);
        if (now - this.lastNotifyTime >= 5000L || fix.fixQuality != this.notifiedQuality) {
            this.lastNotifyTime = now;
            this.notifiedQuality = fix.fixQuality;
            updateNotification();
        }
        fix.liveData.postValue(fix);
        s.statusMessage.liveData.postValue(s.statusMessage);
        SurveySession average = s.surveySession;
        if (average != null && fix.fixed) {
            DisplayState epoch = new DisplayState();
            synchronized (fix) {
                epoch.copyFrom(fix);
            }
            epoch.flags |= fix.fixQuality == 4 ? 0x80 : 0;
            int result = average.addEpoch(epoch);
            if (result != -1) {
                s.surveySession = null;
                s.sendExtraCodes(122, result);
            }
        }
    }

    // DisplayState.statusBits from the GGA quality: solution type, RTCM as the source of a
    // corrected fix, and the valid bits of position, solution, ellipsoidal height and time
    static int statusBits(DisplayState fix) {
        int type = fix.fixQuality == 3 ? 1 : Math.min(fix.fixQuality, 6);
        int bits = type | (type == 2 || type == 4 || type == 5 ? 0x20 : 0);
        if (fix.fixed) {
            bits |= 0x100 | 0x200 | 0x400;
        }
        return bits | (fix.time != 0 ? 0x40000 : 0);
    }

    // An RTCM3 frame from the receiver (as base): the phone's NTRIP server sends it to the caster.
    private void onRtcm(byte[] frame) {
        TrackingService s = this.service;
        s.settings.baseStation.active = true;
        if (s.ntripConnection != null && s.ntripConnection.isOpen() && s.settings.nav.mode == 2) {
            s.ntripConnection.send(frame);
        }
    }

    // Change to base (2048, or 4096 with P2P): the fixed base position the main screen stored
    // goes to the receiver through the driver's base configuration (CFG-TMODE).
    private void changeToBase() {
        TrackingService s = this.service;
        s.settings.readBasePosition(PreferenceManager.getDefaultSharedPreferences(s.context));
        if (this.target != null && s.stateUpdater instanceof GpsConfigurator) {
            ((GpsConfigurator) s.stateUpdater).onConfigDone();
        }
    }

    // The phone's NTRIP client: connects while wanted, forwards RTCM to the receiver and sends
    // the position as GGA every 10 s. As server (mode 2) it connects to the caster's mount point,
    // which onRtcm feeds.
    private void runNtrip() {
        TrackingService s = this.service;
        NavState nav = s.settings.nav;
        boolean server = nav.mode == 2 && !nav.p2p;
        boolean android = ((nav.mode & 0xF) == 1 && !s.settings.rateState.server || server) && !nav.p2p;
        if (!this.ntripWanted || !android || this.target == null) {
            if (s.ntripConnection != null && s.ntripConnection.isOpen()) {
                s.ntripConnection.close();
            }
            return;
        }
        if (s.ntripConnection == null) {
            s.ntripConnection = new NtripConnection(s.statusInfo);
        }
        NtripConnection ntrip = s.ntripConnection;
        long now = System.currentTimeMillis();
        if (!ntrip.isOpen()) {
            // the client waits for a fix to send as GGA
            String gga = this.position.asString();
            if (!server && gga.isEmpty()) {
                if (s.statusInfo.state != 10) {
                    s.statusInfo.setState(10, true);
                }
                return;
            }
            if (now - this.lastNtripTry < 10000L) {
                return;
            }
            this.lastNtripTry = now;
            NtripState status = s.statusInfo;
            if (server) {
                ntrip.openServer(status.host, status.port, status.mountPoint, nav.serverPassword);
                return;
            }
            ntrip.open(status.host, status.port, status.mountPoint, nav.user, nav.password, gga);
            return;
        }
        if (server) {
            return;
        }
        ntrip.pump(this.target.sendStream);
        if (now - ntrip.lastGga > 10000L) {
            ntrip.sendGga(this.position.asString());
        }
    }

    private void linkLost() {
        TrackingService s = this.service;
        disconnect();
        s.sendCodes(1003, 0);
    }

    private void disconnect() {
        TrackingService s = this.service;
        this.ready = false;
        if (this.target != null) {
            this.target.close();
            this.target = null;
        }
        s.receiverReport.flags.connected = false;
        s.receiverReport.flags.liveData.postValue(s.receiverReport.flags);
        if (s.ntripConnection != null) {
            s.ntripConnection.close();
        }
        if (s.tracker != null) {
            s.tracker.release();
        }
        this.bridge.target.close();
        this.rawLog.close();
    }

    // (re)starts the phone's NTRIP client
    public void refresh() {
        this.ntripWanted = true;
        this.lastNtripTry = 0L;
        if (this.service.ntripConnection != null) {
            this.service.ntripConnection.close();
        }
    }

    // stops the phone's NTRIP client
    public void stop() {
        this.ntripWanted = false;
        if (this.service.ntripConnection != null) {
            this.service.ntripConnection.close();
        }
    }

    public void updateStatus() {
        this.service.statusInfo.notifyStatus();
    }

    // the phone logs' buttons (StatusViewObserver): raw (streaming) and NMEA (recording)
    public void updateSatellites() {
        this.service.receiverReport.flags.streaming = this.rawLog.loggingEnabled;
    }

    // publishes the current position; also as the mock location (codes 100/101 on failure)
    public void updatePosition(boolean force) {
        TrackingService s = this.service;
        DisplayState fix = s.currentFix;
        if (!fix.fixed && !force) {
            return;
        }
        Location location;
        synchronized (fix) {
            location = s.location.publish(fix);
        }
        if (!fix.fixed || s.tracker == null || this.mockFailed) {
            return;
        }
        try {
            s.tracker.setLocation(location);
        } catch (SecurityException e) {
            this.mockFailed = true;
            TrackingService.sendError(s, 100, "");
        } catch (RuntimeException e) {
            this.mockFailed = true;
            TrackingService.sendError(s, 101, "Mock Provider Error");
        }
    }

    public void updateAccuracy() {
        updatePosition(false);
    }

    public void updateTime() {
        updatePosition(false);
    }

    public void updateAltitude() {
        updatePosition(false);
    }

    public void updateMode(boolean mosaic) {
        this.service.settings.listener.onChanged(this.service.settings);
    }

    public void updateInfo() {
        this.service.settings.listener.onChanged(this.service.settings);
    }

    public void updateRecording() {
        this.service.receiverReport.flags.recording = this.bridge.target.loggingEnabled;
        updateSatellites();
        this.service.receiverReport.flags.send();
    }

    // the foreground notification's text: the fix or the link state
    public void updateNotification() {
        TrackingService s = this.service;
        try {
            NotificationManager manager = (NotificationManager) s.context.getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification notification = s.createNotification();
            DisplayState fix = s.currentFix;
            if (this.ready && fix.fixed) {
                notification.extras.putCharSequence(android.app.Notification.EXTRA_TEXT, String.format(Locale.US,
                        "%s %.7f, %.7f", fix.getFixName(), fix.latitude, fix.longitude));
            }
            manager.notify(1, notification);
        } catch (RuntimeException ignored) {
        }
    }

    // ms between the last two fixes, or the configured rate before that
    public int currentRate() {
        return this.fixInterval > 0 ? this.fixInterval : this.service.settings.gpsConfig.rate;
    }
}
