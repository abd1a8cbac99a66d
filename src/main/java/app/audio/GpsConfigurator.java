/*
 * Configures a satellite receiver reached over a Bluetooth link, and downloads and streams
 * firmware to it. Almost every setting is built as a message object, encoded into the connection's
 * single shared ByteBuffer and flushed at once, so each write must be flushed before the next one
 * reuses the buffer. count runs the first full setup. On bridge devices it first changes baud
 * rates with plain-text command-mode strings, then sends navigation, measurement-rate,
 * message-rate, batch and port settings, and ends by applying the power mode through setFlags.
 * onConfigStart repeats most of that sequence on an open link. readCfgState fills the shared
 * UbxCommands session (enabled, request), and setName, clearPosition, isReady and getChannel all
 * depend on it.
 */
package app.audio;

import android.content.Context;
import android.os.PowerManager;

import androidx.lifecycle.MutableLiveData;

import app.firmware.FirmwareDownloader;
import bluetooth.GpsDevice;
import app.bluetooth.UpdateStatus;
import app.gnss.BluetoothNameMessage;
import app.gnss.OutputRateMessage;
import app.gnss.RateMessage;
import app.gnss.ExtendedMessage;
import app.gnss.NmeaConfigMessage;
import app.gnss.ExtraNavMessage;
import app.gnss.FirmwareFormat;
import app.gnss.FlushMessage;
import app.gnss.LegacyFirmwareFormat;
import app.gnss.PowerModeMessage;
import app.gnss.ModeMessage;
import app.gnss.NavConfigMessage;
import app.gnss.GnssConfigMessage;
import app.gnss.PowerSaveMessage;
import app.gnss.ProbeMessage;
import app.gnss.ResetMessage;
import app.gnss.PortConfigMessage;
import app.gnss.StandardFirmwareFormat;
import app.gnss.TextItem;
import app.gnss.TextMessage;
import app.gnss.TimeUpdate;
import app.loader.GpxExporter;
import protocol.SettingsPacket;
import transfer.SettingsBatch;
import app.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Hands settings, the constant 4 and the connection to the GpxExporter base, and keeps typed
 * references to the same settings and connection below.
 */
public class GpsConfigurator extends GpxExporter {
    // the base's lock and payload under their types
    public final DeviceState settings;
    public final GpsDevice connection;
    /**
     * Shares the same settings and connection as this object, so setName, clearPosition and
     * refreshMenus write to the same device as the rest of the class.
     */
    public final UbxCommands session;
    /**
     * Holds the screen state last applied by setFlags, so a repeated call with the same value and
     * no force does nothing.
     */
    public boolean screenOn = true;
    public byte state = 0;
    /**
     * Passed to changeNavSatRate by count and onConfigStart. onConfigReset clears it, so later
     * setups keep that rate off.
     */
    public boolean satRateEnabled = true;
    /**
     * Built lazily by flushPending, then reused on every later call.
     */
    public PowerSaveMessage pendingAck = null;

    /**
     * The session starts disabled with no request. Only readCfgState and requestStatus fill these
     * in later.
     */
    public GpsConfigurator(DeviceState settings, GpsDevice con) {
        super(settings, 4, con);
        this.settings = settings;
        this.connection = con;
        UbxCommands commands = new UbxCommands();
        commands.request = null;
        commands.enabled = false;
        commands.settings = settings;
        commands.connection = con;
        this.session = commands;
    }

    @Override
    public final TimeUpdate getChannel() {
        // Stays null until readCfgState or requestStatus polls a request while the session is
        // enabled.
        return this.session.request;
    }

    @Override
    public final boolean isReady() {
        // True only after readCfgState has read port flags that are not zero.
        return this.session.enabled;
    }

    @Override
    public final boolean checkPermission(Context context, int format) {
        UbxCommands session = this.session;
        FirmwareDownloader downloader = new FirmwareDownloader(context);
        GpsDevice con = session.connection;
        MutableLiveData<UpdateStatus> progress = FirmwareDownloader.progress;
        UpdateStatus status = downloader.status;
        FirmwareFormat firmware;
        // Format 7 selects the legacy framing with message id -76. Every other format uses the
        // standard framing.
        if (format == 7) {
            firmware = new LegacyFirmwareFormat();
            firmware.messageId = -76;
        } else {
            firmware = new StandardFirmwareFormat();
        }
        HttpsURLConnection http = null;
        try {
            http = downloader.openConnection(format);
            // Used to post progress at most once a second, not once per chunk.
            long lastReport = System.currentTimeMillis();
            // Any status outside 2xx fails, because integer division groups codes by hundreds. For
            // example 404 / 100 = 4, which posts code -2 with the status in the message.
            if (http.getResponseCode() / 100 != 2) {
                status.code = -2;
                status.message = String.format("http error:%d", Integer.valueOf(http.getResponseCode()));
                progress.postValue(status);
                http.getResponseCode();
                return false;
            }
            // This packet has no payload and type 1 and goes out before the body is read. The 300
            // ms pause follows it.
            con.sendFirmwarePacket(null, 0, 1);
            GpsDevice.sleep(300);
            InputStream inputStream = http.getInputStream();
            int contentLength = http.getContentLength();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[8192];
            int count;
            // The whole body is buffered in memory before any chunk is sent.
            while ((count = inputStream.read(readBuffer)) >= 0) {
                received.write(readBuffer, 0, count);
            }
            byte[] data = received.toByteArray();
            // A content length of -1 (unknown) skips this check. A short read throws, and the
            // generic catch reports it as code -2.
            if (contentLength >= 0 && data.length != contentLength) {
                throw new RuntimeException("Do not read content all");
            }
            ByteBuffer buffer = con.buffer;
            firmware.data = data;
            try {
                // Clears bytes already received, so the following waitAck sees only replies to
                // this transfer. A failed reset is ignored.
                con.receiveStream.reset();
            } catch (Exception ignored) {
            }
            // The loop below ends only when firmware.offset reaches data.length, so each writeTo
            // call must advance the offset.
            int length = firmware.writeTo(buffer, false);
            con.sendFirmwarePacket(buffer.array(), length, 2);
            // The first packet gets a 30 s wait. A result of 0 means no update is needed, 2 means
            // timeout, and any other value continues with the remaining chunks.
            int ack = con.waitAck(30000);
            if (ack == 0) {
                throw new Exception("Current version is the latest firmware. No need update.");
            }
            if (ack == 2) {
                throw new Exception("Firmware update check timeout.");
            }
            while (firmware.offset != firmware.data.length) {
                int chunk = firmware.writeTo(buffer, false);
                int result;
                // Each chunk is resent while waitAck(500) returns 0. A result of 2 aborts the
                // whole transfer as a Bluetooth error.
                do {
                    con.sendFirmwarePacket(buffer.array(), chunk, 2);
                    result = con.waitAck(500);
                    if (result == 2) {
                        status.code = -2;
                        status.message = String.format("Blutooth error ocurred");
                        progress.postValue(status);
                        http.getResponseCode();
                        return false;
                    }
                } while (result == 0);
                if (System.currentTimeMillis() - lastReport > 1000L) {
                    lastReport = System.currentTimeMillis();
                    // Percent of bytes sent. For example, offset 51200 of 204800 posts 25.
                    status.code = firmware.offset * 100 / data.length;
                    progress.postValue(status);
                }
                GpsDevice.sleep(20);
            }
            inputStream.close();
            GpsDevice.sleep(3000);
            // After the last chunk and a 3 s pause, code 202 marks completion. It lies outside the
            // 0 to 100 percent range.
            status.code = 202;
            progress.postValue(status);
            return true;
        } catch (IOException e) {
            con.updating = false;
            status.code = -2;
            status.message = "I/O error" + e.getMessage();
            progress.postValue(status);
            // Clearing http here keeps the finally block from disconnecting a second time.
            if (http != null) {
                http.disconnect();
                http = null;
            }
            e.getMessage();
            return false;
        } catch (Exception e) {
            status.code = -2;
            status.message = e.getMessage();
            progress.postValue(status);
            e.getMessage();
            return false;
        } finally {
            // Runs on every exit, so the device's updating flag is cleared after success and after
            // any failure.
            con.updating = false;
            if (http != null) {
                http.disconnect();
            }
        }
    }

    @Override
    public int count(Context context, TrackingService tracker) {
        ByteBuffer buf = this.connection.buffer;
        // The supports(1) path talks to a serial bridge in command mode before any receiver
        // message is sent.
        if (this.settings.supports(1)) {
            try {
                if (this.connection != null && this.connection.isReady()) {
                    // On a ready bridge only the three init commands are sent, and setup stops
                    // with result 1.
                    enterCommandMode(buf);
                    sendGpsInitCommands(buf);
                    exitCommandMode(buf);
                    return 1;
                }
            } finally {
                exitCommandMode(buf);
            }
            // busy comes from the base class. It is checked between steps so that an abort stops
            // the sequence early.
            if (this.busy) {
                return 2;
            }
            // The bridge is set to 9600 and the port message is sent unacknowledged (cmdTime 0
            // sleeps 150 ms and returns 4). Then the bridge is set to 115K.
            sendUnitCommand(buf, "9600");
            changeUbxPortConfig(0, false);
            sendUnitCommand(buf, "115K");
            if (this.busy) {
                return 2;
            }
            GpsDevice.sleep(50);
            if (this.connection != null) {
                try {
                    enterCommandMode(buf);
                    buf.rewind();
                    // The string is four bytes, which matches the length given to write.
                    buf.put("F,1\r".getBytes());
                    this.connection.write(4, false);
                    GpsDevice.sleep(150);
                } finally {
                    exitCommandMode(buf);
                }
            }
            GpsDevice.sleep(50);
            changeUbxPortConfig(0, false);
            // Only a result of 1 counts as success. Up to three more tries with 3 s waits follow,
            // so at most five port messages go out, counting the unacknowledged one before.
            int result = changeUbxPortConfig(2000, false);
            if (this.busy) {
                return 2;
            }
            for (int retry = 0; retry < 3 && result != 1; retry++) {
                result = changeUbxPortConfig(3000, false);
                if (this.busy) {
                    return 2;
                }
            }
            if (result != 1) {
                return 2;
            }
        } else {
            if (this.settings.legacyMode) {
                return 2;
            }
            if (this.settings.hasFeature(1)) {
                // The port number and protocol are stored in settings so that every later
                // changeUbxPortConfig call targets the same port.
                PortConfigMessage portRequest = readCfgState();
                if (portRequest == null) {
                    return 5;
                }
                this.settings.portNumber = portRequest.portId;
                this.settings.portProtocol = portRequest.id;
            }
        }
        // The order of the rest of the setup is: GNSS channels, navigation, measurement rate,
        // satellite rate, NMEA rates, the settings batch, PVT rate, end marker, port, rate config,
        // defaults and power mode.
        sendNavConfig();
        sendNavSettings();
        sendItem();
        changeNavSatRate(this.satRateEnabled);
        if (this.busy) {
            return 2;
        }
        sendMessageRates();
        if (this.settings.screenOn) {
            sendMessageBatch(tracker, this.settings.retryEnabled);
        }
        if (this.busy) {
            return 2;
        }
        changeNavPvtRate(true);
        sendCfgEnd();
        OutputRates rates = this.settings.outputRates;
        // Output is enabled in the port message when the low 16 bits of cfgA or cfgE are non-zero.
        if ((65535 & rates.cfgA) > 0 || (65535 & rates.cfgE) > 0) {
            changeUbxPortConfig(2000, true);
        }
        sendRateConfig();
        if (this.busy) {
            return 2;
        }
        sendDefaultSettings();
        if (this.busy) {
            return 2;
        }
        // Force is true, so the power mode is applied even when the screen state matches the
        // cached one.
        PowerManager pm = (PowerManager) context.getSystemService("power");
        setFlags(pm.isScreenOn(), true);
        return 0;
    }

    /**
     * This hook is empty and is called by onConfigStart before any message is sent.
     */
    public void prepareSession() {
    }

    /**
     * This hook is empty and is called by onConfigStart after sendRateConfig.
     */
    public void onConfigDone() {
    }

    /**
     * Sends three text commands, each followed by a 1.5 s pause. The byte count passed to write is
     * the string length, which matches because the strings are ASCII.
     */
    public final void sendGpsInitCommands(ByteBuffer buf) {
        buf.rewind();
        String nameCommand = String.format("SN,%s\r", "DROGGER-GPS");
        buf.put(nameCommand.getBytes());
        this.connection.write(nameCommand.length(), false);
        GpsDevice.sleep(1500);
        buf.rewind();
        String baudCommand = String.format("SU,%s\r", "96");
        buf.put(baudCommand.getBytes());
        this.connection.write(baudCommand.length(), false);
        GpsDevice.sleep(1500);
        buf.rewind();
        String rebootCommand = String.format("R,%s\r", "1");
        buf.put(rebootCommand.getBytes());
        this.connection.write(rebootCommand.length(), false);
        GpsDevice.sleep(1500);
    }

    /**
     * Enters command mode and sets the bridge UART speed. It does not leave command mode itself.
     */
    public final void sendUnitCommand(ByteBuffer buf, String speed) {
        if (this.connection == null) {
            return;
        }
        enterCommandMode(buf);
        buf.rewind();
        String baudCommand = String.format("U,%s,N\r", speed);
        buf.put(baudCommand.getBytes());
        this.connection.write(baudCommand.length(), false);
        GpsDevice.sleep(150);
    }

    /**
     * When on is false, rate 0 is sent for this message. Otherwise the pvt value from outputRates
     * is used.
     */
    public void changeNavPvtRate(boolean on) {
        byte rate = 0;
        if (on) {
            OutputRates rates = this.settings.outputRates;
            rate = rates.read(rates.pvt);
        }
        sendUbxMessage((byte) 1, (byte) 7, rate);
        String.format("CMD changeNavPvtRate=%d %d", Integer.valueOf(rate), Integer.valueOf(1));
    }

    /**
     * Unlike the PVT rate, the rate is read with the key -1 rather than a named field.
     */
    public void changeNavSatRate(boolean on) {
        byte rate = 0;
        if (on) {
            OutputRates rates = this.settings.outputRates;
            rate = rates.read((byte) -1);
        }
        sendUbxMessage((byte) 1, (byte) 53, rate);
        String.format("CMD changeNavSatRate=%d %d", Integer.valueOf(rate), Integer.valueOf(1));
    }

    /**
     * Returns 0 without a connection and 1 after sending. The channel count is 60 with UBX output,
     * 32 without, and 28 in legacy mode, which overrides both.
     */
    public int sendNavConfig() {
        if (this.connection == null) {
            return 0;
        }
        GnssConfigMessage gnssConfig = new GnssConfigMessage();
        boolean ubx = this.settings.ubxOutputEnabled;
        boolean nmea = this.settings.nmeaOutputEnabled;
        gnssConfig.ubxOutput = ubx;
        gnssConfig.nmeaOutput = nmea;
        gnssConfig.trackingChannels = (byte) (ubx ? 60 : 32);
        // The assignment also copies legacyMode into the message before choosing the count.
        gnssConfig.trackingChannels = (byte) ((gnssConfig.legacyMode = this.settings.legacyMode) ? 28 : gnssConfig.trackingChannels);
        // All seven slots are deactivated first, so a system whose flag is off is sent with a zero
        // enable value.
        for (int i = 0; i <= 6; i++) {
            gnssConfig.channels[i].active = false;
        }
        gnssConfig.length = 4;
        gnssConfig.setChannel((byte) 0, 8, 16, this.settings.gps ? 65537 : 0, this.settings.channelFlags);
        gnssConfig.setChannel((byte) 5, 3, 3, this.settings.qzss ? 327681 : 0, this.settings.channelFlags);
        gnssConfig.setChannel((byte) 1, 1, 3, this.settings.sbas ? 65537 : 0, this.settings.channelFlags);
        gnssConfig.setChannel((byte) 6, 8, 14, this.settings.glonass ? 65537 : 0, this.settings.channelFlags);
        gnssConfig.setChannel((byte) 2, 4, 8, this.settings.galileo ? 65537 : 0, this.settings.channelFlags);
        gnssConfig.setChannel((byte) 3, 8, 16, this.settings.beidou ? 65537 : 0, this.settings.channelFlags);
        gnssConfig.setChannel((byte) 4, 0, 8, this.settings.imes ? 65537 : 0, this.settings.channelFlags);
        boolean mobile = this.settings.mobileEnabled;
        boolean stationary = this.settings.stationaryEnabled;
        boolean position = this.settings.fixedPositionEnabled;
        byte stationaryBit = stationary ? (byte) 1 : (byte) 0;
        // The mode bits are mobile 2, stationary 1 and fixed position 4. For example, mobile plus
        // fixed position gives 6.
        gnssConfig.modeBits = (byte) ((mobile ? (byte) 2 : (byte) 0) | stationaryBit | (position ? (byte) 4 : (byte) 0));
        gnssConfig.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        return 1;
    }

    /**
     * Returns 0 without a connection, the waitAck result when cmdTime is positive, and 4 after a
     * fixed 150 ms pause when cmdTime is zero or less.
     */
    public int changeUbxPortConfig(int cmdTime, boolean outenable) {
        if (this.connection == null) {
            return 0;
        }
        int result = 0;
        int port = this.settings.portNumber;
        PortConfigMessage portRequest = new PortConfigMessage();
        portRequest.id = (byte) this.settings.portProtocol;
        portRequest.portId = port;
        if (this.settings.legacyMode) {
            portRequest.inProtoMask = 51;
        }
        if (outenable) {
            portRequest.outProtoMask = (short) 3;
        }
        // Low power or battery mode replaces the output mask with 51, even when outenable is
        // false.
        if (this.settings.powerSettings.isLowPower() || this.settings.powerSettings.isBatteryOn()) {
            portRequest.outProtoMask = 51;
        }
        portRequest.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        if (cmdTime > 0) {
            result = this.connection.waitAck(cmdTime);
        } else {
            GpsDevice.sleep(150);
            result = 4;
        }
        String.format("CMD changeUbxPortCfg %d", Integer.valueOf(result));
        return result;
    }

    @Override
    public void sendRateConfig() {
        OutputRates rates = this.settings.outputRates;
        byte rawxRate = rates.currentRate();
        sendUbxMessage((byte) 2, (byte) 21, rawxRate);
        Integer.toString(rawxRate);
        byte sfrbxRate = rates.read(rates.sfrbx);
        sendUbxMessage((byte) 2, (byte) 19, sfrbxRate);
        Integer.toString(sfrbxRate);
    }

    /**
     * Sends both messages with their default field values, 150 ms apart. Returns quietly without a
     * connection.
     */
    public void sendDefaultSettings() {
        if (this.connection == null) {
            return;
        }
        new NavConfigMessage().writeTo(this.connection.buffer, true);
        this.connection.flush(false);
        GpsDevice.sleep(150);
        new ExtraNavMessage().writeTo(this.connection.buffer, true);
        this.connection.flush(false);
        GpsDevice.sleep(150);
    }

    @Override
    public void refreshProtocol() {
        GnssConfigMessage config = new GnssConfigMessage();
        boolean ubx = this.settings.ubxOutputEnabled;
        boolean nmea = this.settings.nmeaOutputEnabled;
        config.ubxOutput = ubx;
        config.nmeaOutput = nmea;
        config.trackingChannels = (byte) (ubx ? 60 : 32);
        config.writeTo(this.connection.buffer, true);
        this.connection.flush(false);
    }

    /**
     * Sends the navigation message, waits 150 ms, then sends the extra navigation message, which
     * carries the same navMode.
     */
    public void sendNavSettings() {
        if (this.connection == null) {
            return;
        }
        NavConfigMessage config = new NavConfigMessage();
        config.navMode = (byte) this.settings.navMode;
        config.dynamicModel = (byte) this.settings.dynamicModel;
        OutputRates rates = this.settings.outputRates;
        config.altitudeMask = (short) (this.settings.altitudeEnabled ? 30 : 0);
        byte minElevation = 0;
        if (this.settings.altitudeEnabled) {
            int maxElevation = rates.maxElevation;
            // A larger maxElevation gives a smaller value. For example, 56 or less gives 250, 120
            // gives 180 and anything above 500 gives 20. When altitude is disabled the value stays
            // 0.
            minElevation = (byte) (maxElevation <= 56 ? 250 : maxElevation <= 100 ? 200 : maxElevation <= 125 ? 180 : maxElevation <= 200 ? 100 : maxElevation <= 250 ? 80 : maxElevation <= 500 ? 30 : 20);
        }
        config.minElevation = minElevation;
        // Low power or the force-legacy setting pins fixMode to 2 instead of the user's choice.
        if (this.settings.powerSettings.isLowPower() || this.settings.forceLegacyEnabled) {
            config.fixMode = (byte) 2;
        } else {
            config.fixMode = this.settings.fixMode;
        }
        config.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        GpsDevice.sleep(150);
        if (this.connection != null) {
            ExtraNavMessage extra = new ExtraNavMessage();
            extra.navPref = (byte) this.settings.navMode;
            extra.writeTo(this.connection.buffer, false);
            this.connection.flush(true);
        }
    }

    @Override
    public void sendMessageRates() {
        OutputRates rates = this.settings.outputRates;
        // One message object is reused. Each setNmeaRate is written and flushed before the next, so
        // the order here is the order the device receives them.
        OutputRateMessage cfg = new OutputRateMessage();
        cfg.setNmeaRate((byte) 4, rates.read(rates.rmc));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 2, rates.read(rates.gsa));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 1, rates.read(rates.gll));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 0, rates.read(rates.gga));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 5, rates.read(rates.vtg));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 3, rates.read(rates.gsv));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 13, rates.read(rates.gns));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 7, rates.read(rates.gst));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        cfg.setNmeaRate((byte) 8, rates.read(rates.zda));
        cfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
        NmeaConfigMessage nmeaCfg = new NmeaConfigMessage();
        nmeaCfg.nmeaVersion = (byte) 65;
        nmeaCfg.flags = (byte) 2;
        nmeaCfg.svNumbering = (byte) 0;
        nmeaCfg.messageId = (byte) 23;
        nmeaCfg.length = (byte) 20;
        // The version, flags and numbering set above are replaced from the user's NMEA settings.
        // The message id and length stay as set.
        NmeaSettings nmea = this.settings.nmeaSettings;
        nmeaCfg.nmeaVersion = nmea.nmeaVersion;
        nmeaCfg.svNumbering = (byte) (nmea.extendedNumbering ? 1 : 0);
        int flags = 2 | (nmea.compat ? 1 : 0);
        // Bit value 2 is always set, and compat adds 1, limit82 4 and high precision 8. All three on
        // gives 15 and none gives 2.
        nmeaCfg.flags = (byte) (((nmea.limit82 ? 4 : 0) | flags | (nmea.highPrecision ? 8 : 0)) & 255);
        nmeaCfg.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
    }

    public void sendItem() {
        if (this.connection == null) {
            return;
        }
        // Carries only the measurement rate from settings, and is sent without waiting for an ack.
        RateMessage item = new RateMessage();
        item.measRate = this.settings.measRate;
        item.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
    }

    @Override
    public void onStaticResult(int settingIndex) {
        // Only setting index 1 sends a reset (mode 2, clear mask 0) followed by a 150 ms pause.
        // Other indices do nothing.
        if (settingIndex == 1) {
            ResetMessage reset = new ResetMessage();
            reset.clearMask = (byte) 0;
            reset.resetMode = (byte) 2;
            reset.writeTo(this.connection.buffer, false);
            this.connection.flush(true);
            GpsDevice.sleep(150);
        }
    }

    public final void sendCfgEnd() {
        // Sent last by count and by setFlags, after their other settings.
        ExtendedMessage message = new ExtendedMessage();
        message.format = (byte) 1;
        message.extra = 0;
        message.param = 0;
        message.command = (byte) 27;
        message.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
    }

    public final PortConfigMessage readCfgState() {
        UbxCommands session = this.session;
        // The port settings are read up to twice before giving up with null.
        PortConfigMessage portRequest = session.readPortConfig();
        if (portRequest == null) {
            portRequest = session.readPortConfig();
        }
        if (portRequest == null) {
            return null;
        }
        byte flags = portRequest.flags;
        // Any non-zero flag byte enables the session. For example, 0x18 enables it and marks both
        // SD card and CLAS support.
        boolean enabled = flags != 0;
        session.enabled = enabled;
        DeviceCapabilities capabilities = session.settings.capabilities;
        capabilities.sdCardSupported = (flags & 8) != 0;
        capabilities.clasSupported = (flags & 0x10) != 0;
        // a CLAS receiver: the D9 driver's signal lists and GNSS firmware file follow it
        session.settings.clas.enabled = capabilities.clasSupported;
        capabilities.optionBit7 = (flags & 0x80) != 0;
        session.request = null;
        if (enabled) {
            // The request is polled only when enabled and stays null otherwise. Its flags are ORed
            // into features, so bits build up and are never cleared here.
            session.request = session.pollMessage(true);
        }
        if (session.request != null) {
            session.settings.features |= session.request.flags;
        }
        return portRequest;
    }

    public short getNaviRate() {
        short rate = 0;
        if (this.connection == null) {
            return (short) 0;
        }
        // The message is sent with measRate 0 and then polled. The device's reply fills measRate.
        RateMessage cfgRate = new RateMessage();
        cfgRate.measRate = (short) 0;
        cfgRate.writeTo(this.connection.buffer, true);
        this.connection.flush(false);
        boolean result = this.connection.poll(cfgRate, 2000);
        String.format("readNaviRate rate=%d", Short.valueOf(cfgRate.measRate));
        if (result) {
            rate = cfgRate.measRate;
        }
        // Returns 0 when there is no connection or no reply within 2 s.
        return rate;
    }

    public void sendCfgClear() {
        if (this.connection == null) {
            return;
        }
        new PowerModeMessage().writeTo(this.connection.buffer, true);
        this.connection.flush(false);
    }

    @Override
    public final void setName(String suffix) {
        if (!this.session.enabled) {
            return;
        }
        BluetoothNameMessage message = new BluetoothNameMessage();
        message.suffix = suffix;
        message.type = (byte) 1;
        String.format("UbxCfgBtnSuffix suffix:%s", suffix);
        GpsDevice con = this.session.connection;
        message.writeTo(con.buffer, false);
        con.flush(true);
    }

    @Override
    public final void clearPosition() {
        if (!this.session.enabled) {
            return;
        }
        BluetoothNameMessage save = new BluetoothNameMessage();
        save.clear = true;
        save.type = (byte) 2;
        GpsDevice con = this.session.connection;
        save.writeTo(con.buffer, false);
        con.flush(true);
    }

    @Override
    public void setCode(byte data) {
        OutputRateMessage cmd = new OutputRateMessage();
        cmd.classId = (byte) 1;
        cmd.subId = data;
        cmd.writeTo(this.connection.buffer, true);
        this.connection.flush(false);
        GpsDevice.sleep(150);
    }

    @Override
    public final void refreshMenus() {
        // This is the session's connection, which the constructor made the same object as
        // this.connection.
        GpsDevice con = this.session.connection;
        if (con != null) {
            new FlushMessage().writeTo(con.buffer, true);
            con.flush(false);
        }
    }

    public final void sendSaveConfig() {
        if (this.connection == null) {
            return;
        }
        ProbeMessage cmd = new ProbeMessage();
        cmd.writeTo(this.connection.buffer, true);
        this.connection.flush(false);
    }

    @Override
    public void refreshPorts() {
        sendSaveConfig();
        sendCfgClear();
    }

    /**
     * Sends byte 13 (the same terminator as "\r") alone, waits 200 ms, then sends three 45 bytes
     * and 13, four bytes in all to match the write length.
     */
    public final void exitCommandMode(ByteBuffer buf) {
        if (this.connection == null) {
            return;
        }
        buf.rewind();
        buf.put((byte) 13);
        this.connection.write(1, false);
        GpsDevice.sleep(200);
        buf.rewind();
        for (int i = 0; i < 3; i++) {
            buf.put((byte) 45);
        }
        buf.put((byte) 13);
        this.connection.write(4, false);
        GpsDevice.sleep(150);
    }

    /**
     * Three 36 bytes with no terminator, then 150 ms for the bridge to switch modes.
     */
    public final void enterCommandMode(ByteBuffer buf) {
        if (this.connection == null) {
            return;
        }
        buf.rewind();
        buf.put((byte) 36);
        buf.put((byte) 36);
        buf.put((byte) 36);
        this.connection.write(3, false);
        GpsDevice.sleep(150);
    }

    /**
     * Sends the prepared settings packets one by one. It stops without sending when the screen is
     * off, when feature 1 is missing, or when the tracker cancels at status 0.
     */
    public final void sendMessageBatch(TrackingService tracker, boolean useAck) {
        if (!this.settings.screenOn) {
            return;
        }
        if (!this.settings.hasFeature(1)) {
            return;
        }
        if (tracker != null && tracker.reportStatus(0)) {
            return;
        }
        GpsDevice.sleep(100);
        try {
            GpsDevice.sleep(100);
            SettingsBatch batch = new SettingsBatch();
            ArrayList<SettingsPacket> packets = new ArrayList<>();
            batch.packets = packets;
            boolean result = batch.prepare(this.settings.snapshot());
            // When prepare fails or yields no packets, nothing is sent, but a tracker still gets
            // the final -1.
            if (result && packets.size() > 0) {
                GpsDevice con = this.connection;
                batch.position = 0;
                batch.packets.get(0).writeTo(con.buffer, false);
                batch.position++;
                // A failed flush ends the transfer quietly, with no final status.
                if (!con.flush(false)) {
                    return;
                }
                GpsDevice.sleep(150);
                // The tracker is told about the first two packets only; it may cancel the transfer.
                boolean canceled;
                int step;
                if (tracker != null) {
                    canceled = tracker.reportStatus(1);
                    step = 1;
                } else {
                    canceled = false;
                    step = 0;
                }
                while (batch.position != batch.packets.size() && !canceled) {
                    GpsDevice next = this.connection;
                    if (batch.position >= batch.packets.size()) {
                        return;
                    }
                    batch.packets.get(batch.position).writeTo(next.buffer, false);
                    batch.position++;
                    if (!next.flush(false)) {
                        return;
                    }
                    // Without acks, a 20 ms gap separates packets.
                    if (!useAck) {
                        GpsDevice.sleep(20);
                    }
                    // Reports status 2 after the second packet. Later packets send no reports.
                    if (tracker != null && step < 2) {
                        step++;
                        canceled = tracker.reportStatus(step);
                    }
                }
                // A canceled transfer returns before the -1 report.
                if (canceled) {
                    return;
                }
                GpsDevice.sleep(100);
            }
            if (tracker == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Reached only after a completed transfer with a tracker, and it reports -1.
        tracker.reportStatus(-1);
    }

    @Override
    public void disconnect() {
        this.session.pollMessage(false);
    }

    @Override
    public void setFlags(boolean screenOn, boolean force) {
        if (this.screenOn == screenOn && !force) {
            return;
        }
        this.screenOn = screenOn;
        int powerSetup = screenOn ? this.settings.screenOnPowerSetup : this.settings.screenOffPowerSetup;
        int mode = screenOn ? 4 : 1;
        if (this.connection != null) {
            ModeMessage modeMessage = new ModeMessage();
            modeMessage.messageId = 17;
            modeMessage.length = 2;
            modeMessage.mode = (byte) mode;
            modeMessage.writeTo(this.connection.buffer, false);
            this.connection.flush(true);
        }
        // The same power mode message is sent twice in a row.
        sendPowerMode(powerSetup);
        sendPowerMode(powerSetup);
        if (this.connection != null) {
            // The read timeout is 4 s with the screen on and 30 s with it off. The idle timeout is
            // only ever raised to match, never lowered.
            int timeout = screenOn ? 4000 : 30000;
            this.connection.readTimeout = timeout;
            if (this.connection.idleTimeout < timeout) {
                this.connection.idleTimeout = timeout;
            }
        }
        sendCfgEnd();
    }

    /**
     * Does nothing when UBX output is enabled. Values up to 200 keep their low 8 bits, and 255
     * stays 255.
     */
    public final void sendPowerMode(int powerSetup) {
        if (this.settings.ubxOutputEnabled) {
            return;
        }
        int period = 0;
        int onTime = 0;
        // Values above 200 are sent as interval 2, with the excess as period and onTime 1; for
        // example, 1000 gives interval 2, period 800, onTime 1. Values up to 200 go as the power setup
        // only, keeping the low 8 bits.
        if (powerSetup > 200) {
            onTime = 1;
            period = powerSetup - 200;
            powerSetup = 2;
        }
        PowerModeMessage message = new PowerModeMessage();
        message.powerSetup = (byte) (powerSetup & 255);
        message.period = (short) period;
        message.onTime = (short) onTime;
        message.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
    }

    @Override
    public final void onConfigStart() {
        if (this.connection == null || !this.connection.isOpen()) {
            return;
        }
        prepareSession();
        UbxCommands session = this.session;
        TimeUpdate request = session.request;
        if (request != null) {
            // Clears bit 0 of the request flags and keeps all other bits.
            request.flags &= -2;
        }
        // With an enabled session, power save is turned on and recording starts into a new
        // 4096-byte buffer with length 0.
        if (session.enabled) {
            session.setPowerSave(true);
            GpsDevice con = this.connection;
            con.recording = true;
            con.recordLength = 0;
            con.recordBuffer = new byte[4096];
        }
        changeNavSatRate(this.satRateEnabled);
        if (session.enabled) {
            getCount(0, true);
        }
        sendNavSettings();
        sendNavConfig();
        sendItem();
        sendMessageRates();
        changeNavPvtRate(true);
        // Power save is also turned on when sleeping or when power flag bit 8 is set.
        if (this.settings.powerSettings.isSleeping() || (this.settings.powerSettings.powerFlags & 8) > 0) {
            session.setPowerSave(true);
        }
        OutputRates rates = this.settings.outputRates;
        // For example, a cfgE of 0x10000 has zero low bits, so with a zero cfgA the port output
        // stays disabled.
        changeUbxPortConfig(2000, (rates.cfgA & 65535) > 0 || (rates.cfgE & 65535) > 0);
        // Rate config and the onConfigDone hook run only with UBX output, legacy mode or
        // navigation enabled.
        if (this.settings.ubxOutputEnabled || this.settings.legacyMode || this.settings.navEnabled) {
            sendRateConfig();
            onConfigDone();
        }
        sendConfig();
        if (this.screenOn) {
            sendPowerMode(this.settings.screenOnPowerSetup);
        }
        // An enabled session closes the connection and ends power save last, after every message
        // above has been sent.
        if (session.enabled) {
            this.connection.close();
            session.setPowerSave(false);
        }
    }

    @Override
    public final void setRecording(boolean mode) {
        changeNavSatRate(mode);
    }

    @Override
    public final void put(byte kind, String m) {
        UbxCommands session = this.session;
        if (!session.settings.capabilities.sdCardSupported) {
            return;
        }
        TextMessage message = new TextMessage();
        message.kind = kind;
        message.items.clear();
        if (kind == 0) {
            TextItem item = new TextItem();
            item.setText(m);
            message.items.add(item);
        }
        if (kind == 4) {
            TextItem item = new TextItem();
            item.setText(m);
            message.items.add(item);
        } else if (kind == 2 || kind == 1) {
            String[] parts = Converter.split(10, m);
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("")) {
                    TextItem item = new TextItem();
                    item.setText(parts[i]);
                    message.items.add(item);
                }
            }
        }
        GpsDevice con = session.connection;
        message.writeTo(con.buffer, false);
        con.flush(true);
    }

    @Override
    public final void load(String m, ArrayList attachments) {
        UbxCommands session = this.session;
        if (!session.settings.capabilities.sdCardSupported) {
            return;
        }
        TextMessage message = new TextMessage();
        message.kind = 8;
        message.items.clear();
        TextItem item = new TextItem();
        item.setText(m);
        message.items.add(item);
        message.attachments = attachments;
        GpsDevice con = session.connection;
        message.writeTo(con.buffer, false);
        con.flush(true);
    }

    @Override
    public final void flushPending() {
        if (this.pendingAck == null) {
            this.pendingAck = new PowerSaveMessage(1);
        }
        this.pendingAck.writeTo(this.connection.buffer, true);
        this.connection.flush(false);
    }

    @Override
    public final void onConfigReset() {
        sendMessageRates();
        changeNavPvtRate(false);
        this.satRateEnabled = false;
        changeNavSatRate(false);
        changeUbxPortConfig(2000, true);
    }

    /**
     * Each value keeps only its low 8 bits. For example, data 300 is sent as 44.
     */
    public final void sendUbxMessage(byte targetClass, byte targetId, int data) {
        OutputRateMessage cmd = new OutputRateMessage();
        cmd.classId = (byte) (targetClass & 255);
        cmd.subId = (byte) (targetId & 255);
        cmd.rate = (byte) (data & 255);
        cmd.writeTo(this.connection.buffer, false);
        this.connection.flush(true);
    }

    /**
     * The settings batch the bridge keeps for the receiver's start, sent between the two steps of
     * its message flags (applyFirmwareVersion).
     */
    public final void sendPendingMessages() {
        // A null tracker means no status reports are made and no cancel is possible.
        sendMessageBatch(null, this.settings.retryEnabled);
    }

    /**
     * Reads the bridge's status (0xAD) again while the session is enabled; getStatus returns it.
     */
    public final void requestStatus() {
        // When the session is disabled, the previous request is kept unchanged.
        if (this.session.enabled) {
            this.session.request = this.session.pollMessage(true);
        }
    }
}
