/*
 * Configures a GNSS receiver over a GpsDevice connection by writing typed messages and keyed
 * PacketWriter batches into connection.buffer and then flushing them. count is the entry point: it
 * reads the receiver's port state and hands it to processResponse. processResponse sets
 * baseOffset, detects firmware features, decodes the state bits, and then does one of three
 * things: switches mode, enters a wait, or runs the full send sequence. In the full sequence it
 * checks the inherited busy flag between steps. The inherited settings, session, state and flags
 * fields carry results from one step to the next, so baseOffset and the firmware flags must be set
 * before the keyed writes that depend on them.
 */
package app.audio;

import android.content.Context;

import bluetooth.GpsDevice;
import app.gnss.ChannelInfo;
import app.gnss.ConfigMessage;
import app.gnss.RawLogHeader;
import app.gnss.MaskMessage;
import app.gnss.PacketWriter;
import app.gnss.ProbeMessage;
import app.gnss.NetworkProfileMessage;
import app.gnss.ResetMessage;
import app.gnss.PortConfigMessage;
import app.gnss.StatusEntry;
import app.gnss.StorageMessage;
import app.gnss.TimeUpdate;
import app.gnss.Message;

/**
 * Fields such as connection, session, settings, state, busy and satRateEnabled are not declared
 * here, so they come from GpsConfigurator.
 */
public class F9Configurator extends GpsConfigurator {

    /**
     * Set by processResponse from header.supportFunction. Bit 2 sets autoStart, bit 4 sets
     * autoStop, any positive value forces settings.reset(), and values above 1 end processResponse
     * early with 4.
     */
    public byte flags;

    /**
     * Returns flags as last stored by processResponse, or 0 before any response has been
     * processed.
     */
    @Override
    public final byte getMode() { return flags; }

    /**
     * Writes the header without expecting a reply, so the flush uses true and no poll follows.
     */
    @Override
    public final void setSettings(RawLogHeader header) {
        header.writeTo(connection.buffer, false);
        connection.flush(true);
    }

    /**
     * Delegates to session.sendNavSettings and returns its count; processResponse calls this with
     * (0, true) and ignores the result.
     */
    @Override
    public final int getCount(int mode, boolean enabled) {
        return session.sendNavSettings(mode, enabled);
    }

    /**
     * Does nothing unless the session is enabled. It builds the message on the session and writes
     * it to the session's own connection. onConfigDone passes settings.currentProfile() here.
     */
    @Override
    public final void setLevel(int ch) {
        if (session.enabled) {
            Message msg = session.buildConfigMessage(ch);
            GpsDevice sessionDevice = session.connection;
            msg.writeTo(sessionDevice.buffer, false);
            sessionDevice.flush(true);
        }
    }

    /**
     * Sends only when receiver.configEnabled is set, which prepareSession takes from state bit 64.
     * The message pairs ids cfgA to cfgD with values cfgE to cfgH, in that order.
     */
    @Override
    public final void sendConfig() {
        DeviceState current = session.settings;
        if (current.receiver.configEnabled) {
            ConfigMessage msg = new ConfigMessage();
            msg.count = 2;
            msg.ids = new int[4];
            msg.values = new int[4];
            msg.messageId = (byte) 0xB2;
            msg.length = (byte) 0x21;
            OutputRates rates = current.outputRates;
            msg.ids[0] = rates.cfgA;
            msg.ids[1] = rates.cfgB;
            msg.ids[2] = rates.cfgC;
            msg.ids[3] = rates.cfgD;
            msg.values[0] = rates.cfgE;
            msg.values[1] = rates.cfgF;
            msg.values[2] = rates.cfgG;
            msg.values[3] = rates.cfgH;
            GpsDevice sessionDevice = session.connection;
            msg.writeTo(sessionDevice.buffer, false);
            sessionDevice.flush(true);
        }
    }

    /**
     * Each of the five rates is fetched through outputRates.read and written under a key plus
     * baseOffset. The same layout therefore lands in whichever key block processResponse selected
     * from header.id.
     */
    @Override
    public void sendRateConfig() {
        this.settings.outputRates.read(this.settings.outputRates.rawx);
        PacketWriter pw = new PacketWriter(0);
        pw.writeByte(this.settings.outputRates.currentRate(), 546374308 + this.settings.baseOffset);
        this.settings.outputRates.currentRate();
        pw.writeByte(this.settings.outputRates.read(this.settings.outputRates.sfrbx), 546374193 + this.settings.baseOffset);
        this.settings.outputRates.read(this.settings.outputRates.sfrbx);
        pw.writeByte(this.settings.outputRates.read(this.settings.outputRates.timegps), 546373703 + this.settings.baseOffset);
        this.settings.outputRates.read(this.settings.outputRates.timegps);
        pw.writeByte(this.settings.outputRates.read(this.settings.outputRates.rawx), 546374008 + this.settings.baseOffset);
        this.settings.outputRates.read(this.settings.outputRates.rawx);
        pw.writeByte(this.settings.outputRates.read(this.settings.outputRates.hpposllh), 546373683 + this.settings.baseOffset);
        this.settings.outputRates.read(this.settings.outputRates.hpposllh);
        pw.writeTo(connection.buffer, false);
        connection.flush(true);
    }

    /**
     * Ends by sending a final flag value of 0 or 2 through session.sendMessageFlags. The version
     * test uses String.compareTo, which compares characters, not numbers, so "10.0.0" sorts below
     * "2.5.0".
     */
    @Override
    public void update(String version, boolean useStartup, boolean option) {
        int mode;
        if (version.compareTo("2.5.0") < 0 && version.indexOf("BETA") == 0) {
            mode = 0;
        } else {
            // Sends value 1 first, then pauses 100 ms on either side of the optional pending
            // messages before sending the final value 2.
            session.sendMessageFlags(useStartup, option, (byte) 1);
            GpsDevice.sleep(100);
            if (useStartup) {
                sendPendingMessages();
            }
            GpsDevice.sleep(100);
            mode = 2;
        }
        session.sendMessageFlags(useStartup, option, (byte) mode);
    }

    /**
     * Returns true once fwHpg, fwHpgExt and fwL1L5 are set, either from the cached session.request
     * or from a probe reply. It returns false with no connection, with no reply to either poll,
     * with no recognised tag, or on any parse error.
     */
    public boolean detectFirmware() {
        if (connection != null) {
            TimeUpdate channelInfo = session.request;
            // The channel may already report the firmware features
            if (!(channelInfo == null || (channelInfo.flags & 0x800000) <= 0)) {
                // Bits 0x1000000, 0x2000000 and 0x4000000 map to the three feature flags; bit
                // 0x800000 only signals that they are present.
                this.settings.fwHpg = (channelInfo.flags & 0x1000000) > 0;
                this.settings.fwHpgExt = (channelInfo.flags & 33554432) > 0;
                this.settings.fwL1L5 = (channelInfo.flags & 67108864) > 0;
                return true;
            }
            ProbeMessage msg = new ProbeMessage();
            // Requests that expect a reply are written with true, then flush(false) and
            // poll. One-way writes elsewhere use false followed by flush(true).
            msg.writeTo(connection.buffer, true);
            connection.flush(false);
            // Waits up to 1000 ms twice, so a missed first reply gets a second chance before
            // giving up.
            if (!connection.poll(msg, 1000)) {
                if (!connection.poll(msg, 1000)) {
                    return false;
                }
            }
            try {
                // indexOf must be above 0, so a tag at the very start of the text is not accepted.
                // "FWVER=HPG " cannot match this longer tag, because a space follows HPG.
                if (msg.text.indexOf("FWVER=HPGL1L5 ") > 0) {
                    this.settings.fwHpg = true;
                    this.settings.fwHpgExt = true;
                    this.settings.fwL1L5 = true;
                    return true;
                }
                // The tag is 10 characters long, so p + 10 is the first character of the version.
                // A reply too short for five more characters throws, the catch swallows it, and
                // the method returns false.
                int p = msg.text.indexOf("FWVER=HPG ");
                if (p > 0) {
                    // The five characters after the tag hold the version number
                    this.settings.fwHpg = Float.parseFloat(msg.text.substring(p + 10, p + 15)) > 1.125;
                    this.settings.fwHpgExt = Float.parseFloat(msg.text.substring(p + 10, p + 15)) > 1.29;
                    this.settings.fwL1L5 = false;
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Returns 5 when no port state can be read; otherwise it returns processResponse's code.
     * Recording and the power-save toggle wrap processResponse on both the normal and the
     * exception path, and the exception is rethrown after cleanup.
     */
    @Override
    public final int count(Context context, TrackingService trackingService) {
        UbxCommands current = session;
        try {
            GpsDevice gpsDevice = connection;
            try {
                // A failed reset is ignored so the state read still runs.
                gpsDevice.receiveStream.reset();
            } catch (Exception ignored) {
            }
            PortConfigMessage response = readCfgState();
            if (response == null) {
                return 5;
            }
            if (current.enabled) {
                // Power save is turned on only for an enabled session, and the matching off calls
                // below use the same test.
                current.setPowerSave(true);
            }
            GpsDevice collecting = connection;
            collecting.recording = true;
            collecting.recordLength = 0;
            // A fresh 4096-byte record buffer and a zero length start each recording;
            // stopRecording runs right after processResponse.
            collecting.recordBuffer = new byte[4096];
            int result = processResponse(response, trackingService);
            connection.stopRecording();
            if (current.enabled) {
                current.setPowerSave(false);
            }
            return result;
        } catch (Exception e) {
            e.getMessage();
            connection.stopRecording();
            if (current.enabled) {
                current.setPowerSave(false);
            }
            throw e;
        }
    }

    /**
     * A superclass result of 2 is passed through unchanged. Every other result becomes 0, whether
     * or not the extra keys are sent.
     */
    @Override
    public int sendNavConfig() {
        int result = super.sendNavConfig();
        if (result == 2) {
            return result;
        }
        // Without HPG firmware nothing further is written. This depends on detectFirmware having
        // run first.
        if (!this.settings.fwHpg) {
            return 0;
        }
        PacketWriter pw = new PacketWriter(0);
        int extended = 1;
        // Both keys get the same precisionMode value, 1 or 0.
        pw.writeByte((byte) (this.settings.precisionMode ? 1 : 0), 271646752);
        pw.writeByte((byte) (this.settings.precisionMode ? 1 : 0), 271646725);
        // The third key is written only with fwHpgExt and carries extMode as 1 or 0.
        if (this.settings.fwHpgExt) {
            if (!this.settings.extMode) {
                extended = 0;
            }
            pw.writeByte((byte) extended, 271843348);
        }
        pw.writeTo(connection.buffer, false);
        connection.flush(true);
        return 0;
    }

    /**
     * After the superclass step, sends message class 1, id 67 with rate 0 when disabled. Otherwise
     * the rate is whatever outputRates.read returns for selector -1.
     */
    @Override
    public void changeNavSatRate(boolean enabled) {
        super.changeNavSatRate(enabled);
        byte rate = 0;
        if (enabled) {
            rate = this.settings.outputRates.read((byte) -1);
        }
        sendUbxMessage((byte) 1, (byte) 67, rate);
        String.format("changeNavSigRate=%d %d", new Object[]{Integer.valueOf(rate), Integer.valueOf(1)});
    }

    /**
     * Returns 0 in every case and writes nothing when connection is null. Keys in the first block
     * are shifted by baseOffset * 131072, so baseOffset 1 adds 131072 and baseOffset 0 adds
     * nothing.
     */
    @Override
    public int changeUbxPortConfig(int cmdTime, boolean outenable) {
        if (connection != null) {
            PacketWriter sb = new PacketWriter(0);
            sb.writeByte((byte) 1, 275906561 + (this.settings.baseOffset * 131072));
            // The value is 1 when the low 13 bits (mask 8191) of cfgA or cfgE hold any set bit.
            // For example, cfgA 0x2000 with cfgE 0 gives 0.
            sb.writeByte((byte) (((this.settings.outputRates.cfgA & 8191) > 0 || (this.settings.outputRates.cfgE & 8191) > 0) ? 1 : 0), 275906562 + (this.settings.baseOffset * 131072));
            // sendRtcmConfig later writes this same key with 1 when the position is valid.
            // processResponse calls onConfigDone after this method, so that later value is the
            // last one sent.
            sb.writeByte((byte) 0, 275906564 + (this.settings.baseOffset * 131072));
            sb.writeByte((byte) 1, 275841025 + (this.settings.baseOffset * 131072));
            sb.writeByte((byte) 1, 275841026 + (this.settings.baseOffset * 131072));
            sb.writeByte((byte) 1, 275841028 + (this.settings.baseOffset * 131072));
            // These unscaled keys are sent only for unrestricted receivers (state bit 32 clear in
            // prepareSession).
            if (!this.settings.receiver.restricted) {
                byte uart2Nmea = 1;
                // This is 1 only with hasAltitude and a set bit of mask 81920 (bits 14 and 16) in
                // cfgL. That is the same test sendRtcmConfig uses before writing the second port's
                // rates.
                byte uart2Rtcm = (byte) ((this.settings.outputRates.cfgL & 81920) == 0 || !this.settings.hasAltitude ? 0 : 1);
                if (this.settings.outputRates.cfgK == 0 || !this.settings.hasAltitude) {
                    uart2Nmea = 0;
                }
                sb.writeByte((byte) 0, 276168705);
                sb.writeByte(uart2Nmea, 276168706);
                sb.writeByte(uart2Rtcm, 276168708);
                sb.writeByte((byte) 1, 276103169);
                sb.writeByte((byte) 1, 276103170);
                sb.writeByte((byte) 1, 276103172);
            }
            // The calibration header and its three bytes are sent when either hasAltitude or
            // hasExtra is true.
            if (this.settings.hasAltitude || this.settings.hasExtra) {
                sb.writeInt(1079181313, this.settings.calibration.header);
                sb.writeByte(this.settings.calibration.first, 542310402);
                sb.writeByte(this.settings.calibration.second, 542310403);
                sb.writeByte(this.settings.calibration.third, 542310404);
            }
            sb.writeTo(connection.buffer, false);
            connection.flush(true);
        }
        return 0;
    }

    /**
     * Decodes the inherited state bits into receiver and nav flags. For example, state 36 (bits 4
     * and 32) keeps active, sets enabled and restricted, clears extended, online and
     * configEnabled, and leaves waitCount at 64.
     */
    @Override
    public final void prepareSession() {
        if ((state & 2) == 0 && this.settings.nav.isReady() && this.settings.receiver.linked) {
            this.settings.receiver.linked = false;
        }
        if ((state & 4) == 0 && this.settings.receiver.active) {
            this.settings.receiver.activePending = false;
            this.settings.receiver.active = false;
        }
        // Bit 1 clear resets a positive waitCount, but a restricted receiver gets waitCount 64
        // again a few lines below.
        if ((state & 1) == 0 && this.settings.nav.waitCount > 0) {
            this.settings.nav.waitCount = 0;
        }
        this.settings.receiver.enabled = (state & 4) > 0;
        this.settings.receiver.extended = (state & 8) > 0;
        this.settings.receiver.online = (state & 16) > 0;
        this.settings.receiver.restricted = (state & 32) > 0;
        if (this.settings.receiver.restricted) {
            this.settings.nav.waitCount = 64;
        }
        this.settings.receiver.configEnabled = (state & 64) > 0;
    }

    @Override
    public void sendCfgClear() {
    }

    /**
     * Order matters: the RTCM output and rates come first, then the base position, then the level
     * for the current profile.
     */
    @Override
    public void onConfigDone() {
        sendRtcmConfig();
        sendPositionConfig();
        setLevel(this.settings.currentProfile());
    }

    /**
     * Acts only while navPending is set and the fix mode is 0 or nav is ready. With the screen
     * off, message class 1, id 7 is sent at rate 20 instead of the normal PVT rate.
     */
    @Override
    public void setFlags(boolean screenOn, boolean screenLocked) {
        if (this.settings.navPending && (this.settings.nav.fixMode == 0 || this.settings.nav.isReady())) {
            if (screenOn) {
                changeNavPvtRate(true);
            } else {
                sendUbxMessage((byte) 1, (byte) 7, 20);
                String.format("changeNavPvtRate=%d %d", new Object[]{Integer.valueOf(20), Integer.valueOf(1)});
            }
        }
    }

    /**
     * Clears the nine counters, then picks a mode. It uses mode 2 when a firmware version is known
     * and useAlt is off; otherwise it uses mode 6, passing useAlt through. After that it resends
     * the full set of rates and configuration.
     */
    @Override
    public final void refreshMode() {
        OutputRates rates = this.settings.outputRates;
        rates.countV = 0;
        rates.countW = 0;
        rates.countX = 0;
        rates.countY = 0;
        rates.countZ = 0;
        rates.countA = 0;
        rates.countB = 0;
        rates.countC = 0;
        rates.countD = 0;
        if (!this.settings.nav.fwVersion.equals("0.0.0.0") && !this.settings.nav.useAlt) {
            this.settings.setMode(2, false);
        } else {
            this.settings.setMode(6, this.settings.nav.useAlt);
        }
        sendMessageRates();
        changeNavPvtRate(true);
        sendNavSettings();
        onConfigDone();
        sendConfig();
    }

    /**
     * Sends a PacketWriter built with 1 as a request and waits 500 ms. It returns 3 on the first
     * entry whose status is 3 (labelled SHORT) and 0 otherwise, including when no reply arrives.
     * processResponse returns any positive value directly, so 3 stops configuration.
     */
    public int queryStatus() {
        PacketWriter pm = new PacketWriter(1);
        pm.writeTo(connection.buffer, true);
        connection.flush(false);
        boolean received = connection.poll(pm, 500);
        Boolean.toString(received);
        PacketWriter pm2 = received ? pm : null;
        if (pm2 != null) {
            pm2.entries.size();
            for (int i = 0; i < pm2.entries.size(); i++) {
                StatusEntry entry = (StatusEntry) pm2.entries.get(i);
                byte power = entry.power;
                String s;
                if (power == 0) {
                    s = "OFF";
                } else if (power == 1) {
                    s = "ON";
                } else {
                    s = "";
                }
                String.format("status = %s power", new Object[]{entry.status == 0 ? "INIT" : entry.status == 1 ? "DONTKNOW" : entry.status == 2 ? "OK" : entry.status == 3 ? "SHORT" : entry.status == 4 ? "OPEN" : "", s});
                if (((StatusEntry) pm2.entries.get(i)).status == 3) {
                    return 3;
                }
            }
        }
        return 0;
    }

    public F9Configurator(DeviceState deviceState, GpsDevice gpsDevice) {
        super(deviceState, gpsDevice);
    }

    /**
     * A zero from getNaviRate leaves every setting unchanged. Otherwise the rate is stored twice
     * and the sign follows fixMode bit 2: fixMode 6 gives -1 and fixMode 1 gives 1. The PVT and
     * satellite rates are then resent.
     */
    public final void applyNaviRate() {
        short value = getNaviRate();
        if (value != 0) {
            this.settings.naviRate = value;
            this.settings.outputRates.measRate = value;
            if ((this.settings.nav.fixMode & 2) > 0) {
                this.settings.outputRates.rateSign = -1;
            } else {
                this.settings.outputRates.rateSign = 1;
            }
            changeNavPvtRate(true);
            changeNavSatRate(satRateEnabled);
        }
    }

    /**
     * Writes 0 under the keyed slot that sendPositionConfig fills with the survey rate, using the
     * same baseOffset shift.
     */
    @Override
    public void onSurveyReady() {
        PacketWriter pw = new PacketWriter(0);
        pw.writeByte((byte) 0, 546373768 + this.settings.baseOffset);
        pw.writeTo(connection.buffer, false);
        connection.flush(true);
    }

    /**
     * Return codes are 5 (firmware not detected), 4 (mode switched, waiting, or nothing to do), 2
     * (busy), 6 (wait still pending), 3 (from queryStatus) and 0 (all steps sent). baseOffset is
     * stored first because every keyed write that follows adds it.
     */
    public final int processResponse(PortConfigMessage header, TrackingService trackingService) {
        this.settings.baseOffset = header.id;

        if (!detectFirmware()) {
            return 5;
        }
        state = header.stateBits;
        flags = header.supportFunction;
        // The previous online flag is captured before prepareSession overwrites it, so a change
        // can trigger the reset below.
        boolean isOnline = this.settings.receiver.online;
        prepareSession();

        if ((flags & 2) > 0) {
            this.settings.outputRates.autoStart = true;
        }
        if ((flags & 4) > 0) {
            this.settings.outputRates.autoStop = true;
        }
        // flags is a signed byte, so only values 1 to 127 count as positive here. For example,
        // flags 1 resets settings even when online is unchanged.
        if (isOnline != this.settings.receiver.online || flags > 0) {
            this.settings.reset();
        }
        byte statusBits = header.statusBits;
        if ((statusBits & 2) != 0 || (statusBits & 4) != 0) {
            // Read the receiver details and switch to the reported mode
            DeviceState current = session.settings;
            // Bit 2 of modeBits is saved because the branches below overwrite modeBits with 16 or
            // 0. It is ORed back at the end, so modeBits 3 with status bits 2 and 128 ends as 18.
            int keptBits = (current.modeBits & 2) != 0 ? 2 : 0;
            Message request = new NetworkProfileMessage();
            GpsDevice sessionDevice = session.connection;
            request.writeTo(sessionDevice.buffer, true);
            sessionDevice.flush(false);
            NetworkProfileMessage response = new NetworkProfileMessage();
            // A reply missing after 2000 ms leaves the detail and version strings untouched, but
            // the mode flags below are still applied.
            if (!sessionDevice.poll(response, 2000)) {
                response = null;
            }
            if (response != null) {
                current.receiver.details.text = new String(response.data).trim();
            }
            current.nav.pendingReset = false;
            current.nav.pendingInit = false;
            current.nav.extraOption = (statusBits & 64) != 0;
            // Status bit 2 gives fixMode 2, or fixMode 6 with modeBits 16 when bit 128 is also
            // set. The reply's name and version go into fwVersion and hwVersion.
            if ((statusBits & 2) > 0) {
                current.nav.fixMode = 2;
                if ((statusBits & 128) > 0) {
                    current.nav.fixMode = 6;
                    current.modeBits = 16;
                }
                current.nav.useAlt = (statusBits & 128) > 0;
                current.nav.pendingSync = false;
                if (response != null) {
                    current.nav.fwVersion = new String(response.name).trim();
                    current.nav.hwVersion = new String(response.version).trim();
                }
            } else if ((statusBits & 4) > 0) {
                current.nav.fixMode = 1;
                current.modeBits = 0;
                byte navMode = 0;
                current.nav.navMode = navMode;
                if (navMode == 0) {
                    current.nav.navMode = navMode;
                }
                current.nav.useAlt = false;
                if (response != null) {
                    current.nav.fwDesc = new String(response.name).trim();
                    current.nav.hwDesc = new String(response.version).trim();
                }
            }
            current.receiver.linked = true;
            current.modeBits |= keptBits;
            applyNaviRate();
            return 4;
        } else if ((statusBits & 8) != 0 || (statusBits & 16) != 0 || (statusBits & 32) != 0) {
            // The receiver has to wait before it can be configured
            boolean limited = (statusBits & 32) != 0;
            // Bit 32 marks the limited case, which clears only fixMode bits 2 and 4. Otherwise bit
            // 1 is cleared too, so fixMode 7 becomes 1 when limited and 0 when not.
            DeviceState current = session.settings;
            NavState nav = current.nav;
            nav.waitCount = statusBits;
            current.receiver.linked = false;
            int fixMode = nav.fixMode;
            nav.fixMode = fixMode & ~6;
            if (!limited) {
                nav.fixMode = fixMode & ~7;
            }
            // The final waitCount is 32 when limited and 8 otherwise, replacing the raw status
            // bits stored above.
            nav.waitCount = limited ? 32 : 8;
            session.sendNavSettings(8, true);
            applyNaviRate();
            return 4;
        } else if (this.flags > 1) {
            return 4;
        } else {
            TimeUpdate channelInfo = session.request;
            // Bit 1 of the cached channel flags also ends configuration with 4.
            if (channelInfo != null && (channelInfo.flags & 1) > 0) {
                return 4;
            }
            if (session.enabled) {
                getCount(0, true);
            }
            // busy is checked between steps, and 2 is returned as soon as it is set, leaving the
            // remaining steps unsent.
            if (this.busy) {
                return 2;
            }
            if ((this.state & 1) == 0 && this.settings.nav.waitCount != 0) {
                return 6;
            }
            // Six keyed rates in the baseOffset block are set to 0 before the send sequence
            // enables what is configured.
            PacketWriter pw = new PacketWriter(0);
            pw.writeByte((byte) 0, 546374248 + this.settings.baseOffset);
            pw.writeByte((byte) 0, 546373768 + this.settings.baseOffset);
            pw.writeByte((byte) 0, 546374308 + this.settings.baseOffset);
            pw.writeByte((byte) 0, 546373638 + this.settings.baseOffset);
            pw.writeByte((byte) 0, 546373653 + this.settings.baseOffset);
            pw.writeByte((byte) 0, 546374193 + this.settings.baseOffset);
            pw.writeTo(connection.buffer, false);
            connection.flush(true);
            changeNavSatRate(satRateEnabled);
            if (this.busy) {
                return 2;
            }
            // These three unscaled keys are set to 1 regardless of baseOffset.
            pw = new PacketWriter(0);
            pw.writeByte((byte) 1, 279117871);
            pw.writeByte((byte) 1, 279117870);
            pw.writeByte((byte) 1, 279117875);
            pw.writeTo(connection.buffer, false);
            connection.flush(true);
            if (this.busy) {
                return 2;
            }
            sendNavSettings();
            if (this.busy) {
                return 2;
            }
            sendNavConfig();
            if (this.busy) {
                return 2;
            }
            sendItem();
            if (this.busy) {
                return 2;
            }
            sendMessageRates();
            if (this.busy) {
                return 2;
            }
            // Any positive result from queryStatus, in practice 3, is returned as the method's
            // result.
            int powerStatus = queryStatus();
            if (powerStatus > 0) {
                return powerStatus;
            }
            if (this.busy) {
                return 2;
            }
            sendConfig();
            // The batch goes out only when settings.enabled is set.
            if (this.settings.enabled) {
                sendMessageBatch(trackingService, this.settings.batch);
            }
            if (this.busy) {
                return 2;
            }
            trackingService.reportStatus(-2);
            changeNavPvtRate(true);
            // Uses the low 16 bits of cfgA and cfgE, a wider mask than the 13-bit test inside
            // changeUbxPortConfig.
            boolean propAuto = (this.settings.outputRates.cfgA & 65535) > 0 || (this.settings.outputRates.cfgE & 65535) > 0;
            changeUbxPortConfig(2000, propAuto);
            if (this.busy) {
                return 2;
            }
            sendRateConfig();
            if (this.busy) {
                return 2;
            }
            onConfigDone();
            return 0;
        }
    }

    /**
     * Writes 0 when disabled. When enabled it writes the relposned rate, in the baseOffset block.
     */
    @Override
    public void setAuthorized(boolean enabled) {
        PacketWriter pw = new PacketWriter(0);
        if (!enabled) {
            pw.writeByte((byte) 0, 546373773 + this.settings.baseOffset);
        } else {
            pw.writeByte(this.settings.outputRates.read(this.settings.outputRates.relposned), 546373773 + this.settings.baseOffset);
        }
        if (enabled) {
            this.settings.outputRates.read(this.settings.outputRates.relposned);
        }
        pw.writeTo(connection.buffer, false);
        connection.flush(true);
    }

    // Writes the output rates for one port, then the constellation mask
    public final void writeRtcmRates(int baseOffset, PacketWriter stream) {
        // Each constellation's MSM7 and MSM4 rate is read only when that constellation is enabled
        // and sourceType is 0; in every other case 0 is written under its key. The stream arrives
        // holding sendRtcmConfig's earlier write and is written out once here.
        byte b;
        byte b2;
        OutputRates rates = this.settings.outputRates;
        stream.writeByte(rates.read(rates.rtcm1005), 546374333 + baseOffset);
        // With fwL1L5 set, the 4072.0 and 4072.1 outputs are not written at all.
        if (!this.settings.fwL1L5) {
            // These two rates are written only when fwL1L5 is false, which relies on
            // detectFirmware having run.
            stream.writeByte(rates.read(rates.rtcm4072a), 546374398 + baseOffset);
            stream.writeByte(rates.read(rates.rtcm4072b), 546374529 + baseOffset);
        }
        // sourceType 1 forces the 1230 rate to 0.
        stream.writeByte((this.settings.nav.sourceType != 1) ? rates.read(rates.rtcm1230) : (byte) 0, 546374403 + baseOffset);

        if (this.settings.gps && this.settings.nav.sourceType == 0) {
            b = rates.read(rates.msm7);
        } else {
            b = 0;
        }

        if (this.settings.beidou && this.settings.nav.sourceType == 0) {
            b2 = rates.read(rates.msm7);
        } else {
            b2 = 0;
        }
        byte b3 = (this.settings.glonass && this.settings.nav.sourceType == 0) ? rates.read(rates.msm7) : 0;
        byte b4 = (this.settings.galileo && this.settings.nav.sourceType == 0) ? rates.read(rates.msm7) : 0;
        stream.writeByte(b, 546374348 + baseOffset);
        stream.writeByte(b4, 546374424 + baseOffset);
        stream.writeByte(b2, 546374358 + baseOffset);
        stream.writeByte(b3, 546374353 + baseOffset);

        if (this.settings.gps && this.settings.nav.sourceType == 0) {
            b = rates.read(rates.msm4);
        } else {
            b = 0;
        }

        if (this.settings.beidou && this.settings.nav.sourceType == 0) {
            b2 = rates.read(rates.msm4);
        } else {
            b2 = 0;
        }
        b3 = (this.settings.glonass && this.settings.nav.sourceType == 0) ? rates.read(rates.msm4) : 0;
        b4 = (this.settings.galileo && this.settings.nav.sourceType == 0) ? rates.read(rates.msm4) : 0;
        stream.writeByte(b, 546374494 + baseOffset);
        stream.writeByte(b4, 546374504 + baseOffset);
        stream.writeByte(b2, 546374509 + baseOffset);
        stream.writeByte(b3, 546374499 + baseOffset);
        stream.writeTo(connection.buffer, false);
        rates.read(rates.rtcm4072a);
        rates.read(rates.rtcm4072b);
        connection.flush(true);

        // Every slot starts as mask 0 and value 1. The selected entries are packed from index 0 in
        // a fixed order, and the message is sent even when it is disabled.
        MaskMessage sa = new MaskMessage();
        sa.enabled = false;
        sa.mask = new byte[32];
        sa.values = new byte[32];
        sa.messageId = (byte) 0xB3;
        sa.length = (byte) 0x42;
        for (int i = 0; i < 32; i++) {
            sa.mask[i] = (byte) 0;
            sa.values[i] = (byte) 1;
        }
        switch (this.settings.nav.sourceType) {
            case 1:
                int count = 0;
                if (this.settings.gps) {
                    sa.mask[0] = (byte) 4;
                    count = 0 + 1;
                }
                if (this.settings.glonass) {
                    sa.mask[count] = (byte) 12;
                    count++;
                }
                sa.enabled = count > 0;
                break;
            // For example, sourceType 2 with only GLONASS and BeiDou gives mask[0] = 85 and
            // mask[1] = 125, a count of 2, and enabled true.
            case 2:
                count = 0;
                if (this.settings.gps) {
                    sa.mask[0] = (byte) 75;
                    count = 0 + 1;
                }
                if (this.settings.glonass) {
                    sa.mask[count] = (byte) 85;
                    count++;
                }
                if (this.settings.galileo) {
                    sa.mask[count] = (byte) 95;
                    count++;
                }
                if (this.settings.qzss) {
                    sa.mask[count] = (byte) 115;
                    count++;
                }
                if (this.settings.beidou) {
                    sa.mask[count] = (byte) 125;
                    count++;
                }
                sa.enabled = count > 0;
                break;
            // Any sourceType other than 1 or 2 sends the mask disabled, with all slots 0.
            default:
                sa.enabled = false;
                break;
        }
        sa.writeTo(connection.buffer, false);
        connection.flush(true);
        Byte.toString(rates.read(rates.rtcm1005));
    }

    /**
     * The superclass rates are sent first. The nine extra rates use fixed keys with no baseOffset
     * and are sent only with hasAltitude on an unrestricted receiver.
     */
    @Override
    public void sendMessageRates() {
        super.sendMessageRates();
        if (this.settings.hasAltitude && !this.settings.receiver.restricted) {
            OutputRates rates = this.settings.outputRates;
            PacketWriter sb = new PacketWriter(0);
            sb.writeByte(rates.read(rates.gsv), 546373830);
            sb.writeByte(rates.read(rates.rmc), 546373805);
            sb.writeByte(rates.read(rates.gsa), 546373825);
            sb.writeByte(rates.read(rates.gll), 546373835);
            sb.writeByte(rates.read(rates.gga), 546373820);
            sb.writeByte(rates.read(rates.vtg), 546373810);
            sb.writeByte(rates.read(rates.gns), 546373815);
            sb.writeByte(rates.read(rates.gst), 546373845);
            sb.writeByte(rates.read(rates.zda), 546373850);
            sb.writeTo(connection.buffer, false);
            connection.flush(true);
        }
    }

    /**
     * Output is 1 when the stored position is valid or present, written to the same scaled key
     * that changeUbxPortConfig sets to 0. Rates are then written for the baseOffset port, and for
     * port 2 as well under the cfgL and hasAltitude test.
     */
    public void sendRtcmConfig() {
        PacketWriter pw = new PacketWriter(0);
        byte rtcmOutput = (byte) 0;
        if (this.settings.nav.isValid() || this.settings.nav.hasPosition()) {
            rtcmOutput = (byte) 1;
        }
        pw.writeByte(rtcmOutput, this.settings.baseOffset * 131072 + 275906564);
        writeRtcmRates(this.settings.baseOffset, pw);
        if (((this.settings.outputRates.cfgL & 81920) != 0) && this.settings.hasAltitude) {
            writeRtcmRates(2, pw);
        }
        // The time update is sent only when state bit 1 is set. waitState keeps the low 8 bits of
        // waitCount, so 300 becomes 44.
        if ((state & 1) > 0) {
            TimeUpdate update = new TimeUpdate();
            update.cycleLength = 1;
            update.offset = 0;
            update.cycleOffset = 0;
            update.rate = 0;
            update.reserved = 0;
            update.spare = 0;
            update.padding = 0;
            update.messageId = -82;
            update.length = 16;
            DeviceState current = session.settings;
            NavState nav = current.nav;
            update.waitState = (byte) (nav.waitCount & 0xff);
            update.cycleLength = nav.cycleLength;
            update.cycleOffset = nav.cycleOffset;
            update.offset = 0;
            update.rate = current.outputRates.read((byte) -4);
            GpsDevice sessionDevice = session.connection;
            update.writeTo(sessionDevice.buffer, false);
            sessionDevice.flush(true);
        }
    }

    public void sendPositionConfig() {
        // The mode is 1 for the surveyIn setting and 2 for a valid fixed position. The surveyIn
        // setting wins if both apply, and 0 sends neither block.
        int mode = 0;
        // Survey-in takes priority over a fixed position; fixed is true only when the position is
        // valid and survey-in is off.
        boolean surveyIn = this.settings.nav.surveyIn;
        boolean fixed = this.settings.nav.isValid() && !this.settings.nav.surveyIn;
        if (surveyIn) {
            mode = 1;
        } else if (fixed) {
            mode = 2;
        }
        PacketWriter pw = new PacketWriter(0);
        pw.writeByte((byte) mode, 537067521);
        // The survey rate comes from selector -1 only in survey-in mode; otherwise 0 is written.
        pw.writeByte(surveyIn ? this.settings.outputRates.read((byte) -1) : (byte) 0, 546373768 + this.settings.baseOffset);
        if (surveyIn) {
            pw.writeInt(1073938448, this.settings.nav.surveyInDuration);
            // The accuracy setting is multiplied by 100 before sending.
            pw.writeInt(1073938449, this.settings.nav.surveyInAccuracy * 100);
        } else if (fixed) {
            pw.writeByte((byte) 1, 537067522);
            // Degrees are scaled by 1e7 and truncated. For example, latitude 47.123456789 sends
            // 471234567.
            pw.writeInt(1073938441, (int) (this.settings.nav.latitude * 1E07));
            pw.writeInt(1073938442, (int) (this.settings.nav.longitude * 1E07));
            pw.writeInt(1073938443, (int) (this.settings.nav.altitude * 100.0));
            // The next two digits come from scaling by 1e9, adding 0.5 and taking mod 100, so
            // 47.123456789 sends 89. For negative values both casts truncate toward zero and the
            // remainder keeps the sign.
            pw.writeByte((byte) (int) ((long) (this.settings.nav.latitude * 1E09 + 0.5) % 100L), 537067532);
            pw.writeByte((byte) (int) ((long) (this.settings.nav.longitude * 1E09 + 0.5) % 100L), 537067533);
            // Altitude follows the same scheme: 512.3456 m gives about 51234 from the first
            // scaling and 56 from mod 100 of 5123456.
            pw.writeByte((byte) (int) ((long) (this.settings.nav.altitude * 10000.0 + 0.5) % 100L), 537067534);
        }
        pw.writeTo(connection.buffer, false);
        connection.flush(true);
    }

    /**
     * Turns the session's power save off unconditionally.
     */
    @Override
    public final void release() {
        session.setPowerSave(false);
    }

    @Override
    public final void onSurveyComplete() {
        requestStatus();
    }

    /**
     * Mode 1 sends a reset with clearMask 0 and waits 150 ms. Modes 2 and 4 send config 16384 on
     * this connection when the session is enabled; mode 4 first sends a reset with every clear bit
     * set and waits 1000 ms. Mode 8 sends a storage message that clears and loads all 16 bits and
     * saves none. Any other mode sends nothing.
     */
    @Override
    public void onStaticResult(int mode) {
        if (mode == 1) {
            ResetMessage reset = new ResetMessage();
            reset.clearMask = 0;
            reset.resetMode = 2;
            reset.writeTo(connection.buffer, false);
            connection.flush(true);
            GpsDevice.sleep(150);
        } else {
            UbxCommands current = session;
            Message msg;
            GpsDevice target;
            if (mode == 2) {
                if (!current.enabled) {
                    return;
                }
                msg = current.buildConfigMessage(16384);
                target = connection;
            } else if (mode == 4) {
                ResetMessage reset = new ResetMessage();
                reset.clearMask = -1;
                reset.resetMode = 0;
                reset.writeTo(connection.buffer, false);
                connection.flush(true);
                GpsDevice.sleep(1000);
                if (!current.enabled) {
                    return;
                }
                msg = current.buildConfigMessage(16384);
                target = connection;
            } else {
                // Any mode other than 1, 2, 4 or 8, and mode 8 on a disabled session, return here
                // without writing.
                if (mode != 8 || !current.enabled) {
                    return;
                }
                StorageMessage storage = new StorageMessage();
                msg = storage;
                storage.target = 3;
                storage.saveBits = 0;
                storage.clearBits = 65535;
                storage.loadBits = 65535;
                target = connection;
            }
            msg.writeTo(target.buffer, false);
            connection.flush(true);
        }
    }
}
