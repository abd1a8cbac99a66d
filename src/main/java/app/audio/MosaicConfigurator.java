/*
 * Configures a receiver through its ASCII command set. The overridden hooks build command strings
 * from the DeviceState in settings and send them with sendCommand, which writes through the shared
 * connection buffer. buildSignalList makes the tracked, used and RTCM-formatting signal lists from
 * one set of constellation flags, and formatInterval turns millisecond rates into stream
 * intervals. The firmware file message, the calibration packet and the config message sent on
 * reset are binary, written into the same buffer and flushed. onStaticResult temporarily clears
 * constellation flags in settings while it resends the nav config, so those fields are shared
 * mutable state.
 */
package app.audio;

import bluetooth.GpsDevice;
import app.gnss.FirmwareFileMessage;
import app.gnss.PacketWriter;
import app.util.StringFormatter;

import java.nio.ByteBuffer;

public final class MosaicConfigurator extends F9Configurator {
    public MosaicConfigurator(DeviceState deviceState, GpsDevice gpsDevice) {
        super(deviceState, gpsDevice);
    }

    /**
     * The PVT stream always follows outputRates.interval, and the argument is not read. The OSNMA
     * usage command goes out on every call.
     */
    @Override
    public final void changeNavPvtRate(boolean on) {
        sendCommand(String.format("sso, Stream1, COM1, PVTGeodetic, %s \r\n", formatInterval(this.settings.outputRates.interval)));
        sendCommand("setGalOSNMAUsage,loose\r\n");
    }

    /**
     * Resends the PVT stream and the OSNMA usage command through changeNavPvtRate.
     */
    @Override
    public final void refreshLayout() {
        changeNavPvtRate(true);
    }

    @Override
    public final short getNaviRate() {
        return (short) 0;
    }

    /**
     * Overwrites the shared connection buffer from position 0 and writes as many bytes as were
     * put. A command longer than the buffer's capacity throws BufferOverflowException. Earlier
     * buffer content is discarded, so a binary message built in the buffer must be flushed before
     * the next command.
     */
    public final void sendCommand(String command) {
        ByteBuffer buffer = this.connection.buffer;
        buffer.clear();
        buffer.rewind();
        buffer.put(command.getBytes());
        this.connection.write(buffer.position(), true);
    }

    @Override
    public final void onFirmwareStart() {
        FirmwareFileMessage message = new FirmwareFileMessage();
        message.fileId = -85;
        message.version = 1;
        String fileName = firmwareFile();
        // The first 64 bytes of fileName are zeroed before the name is copied in, so a shorter
        // name is zero-padded. A name longer than the array would make arraycopy throw. The
        // message is then written into the connection buffer, which is flushed five times.
        byte[] data = message.fileName;
        for (int i = 0; i < 64; i++) {
            data[i] = 0;
        }
        byte[] bytes = fileName.getBytes();
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        message.writeTo(this.connection.buffer, false);
        for (int i = 0; i < 5; i++) {
            this.connection.flush(true);
        }
    }

    /** The GNSS firmware file of this receiver (CLAS or not), as the server and the SD card name it. */
    public final String firmwareFile() {
        return this.settings.clas.enabled ? "mosaic-CLAS-4.14.10.1.suf" : "mosaic-X5-4.14.10.1.suf";
    }

    @Override
    public final void onSurveyReady() {
    }

    /**
     * When enabled, Stream3 sends BaseVectorGeod every second, since formatInterval(1000) gives
     * "sec1". When not enabled, Stream3 is switched off.
     */
    @Override
    public final void setAuthorized(boolean enabled) {
        String interval = formatInterval(1000);
        sendCommand(!enabled ? "sso, Stream3, COM1, none, off \r\n" : String.format("sso, Stream3, COM1, BaseVectorGeod, %s \r\n", interval));
    }

    @Override
    public final void sendPositionConfig() {
        String command;
        NavState navState = this.settings.nav;
        boolean isStatic = navState.isStatic;
        boolean fixedBase = navState.isRtcmEnabled() && !navState.isStatic;
        if (isStatic || fixedBase) {
            if (isStatic) {
                command = "spm, Static, StandAlone, auto\r\n";
            } else {
                sendCommand(String.format("sspg, Geodetic1, %.9f, %.9f, %.4f\r\n", Double.valueOf(navState.latitude), Double.valueOf(navState.longitude), Double.valueOf(navState.altitude)));
                command = "spm, Static, StandAlone, Geodetic1\r\n";
            }
        } else {
            sendCommand("sdca, 400.0, 60.0, 0.0, 600.0\r\n");
            sendCommand("setNetworkRTKConfig, VRS\r\n");
            command = "spm, Rover, StandAlone+SBAS+DGPS+RTK \r\n";
        }
        sendCommand(command);
    }

    /**
     * Stream6 carries raw data while the raw measurement output has a rate, or when noE5b or rawAll
     * forces it. Otherwise Stream6 is switched off.
     */
    @Override
    public final void sendRateConfig() {
        String command;
        // Stream2 and Stream7 are set again every time this method runs.
        changeNavSatRate(true);
        boolean rawOn = this.settings.outputRates.rateOf(this.settings.outputRates.rawx) > 0;
        // Example: with a positive rawx rate, only qzss and glonass set, CLAS off, and neither
        // noE5b nor rawAll, the list is GPSRawCA+QZSRawL1CA+GLORawCA before the OnChange suffix is
        // joined.
        if (this.settings.outputRates.rateOf(this.settings.outputRates.rawx) != 0 || this.settings.noE5b || this.settings.rawAll) {
            command = "sso, Stream6, COM1, GPSRawCA";
            if ((this.settings.qzss && rawOn) || this.settings.noE5b || this.settings.rawAll) {
                command = "sso, Stream6, COM1, GPSRawCA+QZSRawL1CA";
            }
            if ((this.settings.glonass && rawOn) || this.settings.noE5b) {
                command = command + "+GLORawCA";
            }
            if ((this.settings.galileo && rawOn) || this.settings.noE5b || this.settings.rawAll) {
                command = StringFormatter.join(command, "+GALRawINAV");
            }
            if (this.settings.sbas && rawOn) {
                command = StringFormatter.join(command, "+GEORawL1");
            }
            if (this.settings.beidou && rawOn) {
                command = StringFormatter.join(command, "+BDSRaw");
            }
            this.settings.getClass();
            if (this.settings.clas.enabled && (this.settings.rawAll || this.settings.rawL6) && !this.settings.clasEnabled) {
                command = StringFormatter.join(command, "+QZSRawL6");
            }
            if (this.settings.rawAll && this.settings.rover && !this.settings.clas.enabled) {
                command = StringFormatter.join(command, "+GALRawFNAV+GPSRawL5+QZSRawL5");
            }
            command = StringFormatter.join(command, ", OnChange \r\n");
        } else {
            command = "sso, Stream6, COM1, none, off \r\n";
        }
        sendCommand(command);
    }

    /**
     * withoutL5 is the inverse of rover. QZSL6 is tracked whenever CLAS hardware is enabled, but
     * it is used only when clasEnabled is also set. With CLAS, the command holds scls L6D only
     * when clasEnabled is set and nav is not crustal, and L6E otherwise. The method always returns
     * 1.
     */
    @Override
    public final int sendNavConfig() {
        boolean withoutL5 = !this.settings.rover;
        String tracked = "snt, " + buildSignalList(withoutL5, this.settings.clas.enabled);
        if (this.settings.clas.enabled) {
            tracked = StringFormatter.join(tracked, "+QZSL6");
        }
        sendCommand(tracked + "\r\n");
        String used = "snu, " + buildSignalList(withoutL5, this.settings.clas.enabled);
        if (this.settings.clas.enabled && this.settings.clasEnabled) {
            used = StringFormatter.join(used, "+QZSL6");
        }
        String command = used + "\r\n";
        sendCommand(command);
        if (this.settings.clas.enabled) {
            sendCommand("setCLASCrustalDeformation, off\r\n");
            if (!this.settings.clasEnabled || this.settings.nav.isCrustal()) {
                command = "scls, auto, L6E\r\n";
            } else {
                command = "scls, auto, L6D\r\n";
            }
        }
        sendCommand(command);
        sendCommand(String.format("sem, all, %d\r\n", Integer.valueOf(this.settings.semMode)));
        sendCommand(String.format("scm, all, %d\r\n", Integer.valueOf(this.settings.scmMode)));
        return 1;
    }

    @Override
    public final void sendNavSettings() {
        byte dynamics = this.settings.dynamicsMode;
        // With RTCM enabled, the dynamics are always Static. Otherwise dynamicsMode maps 0 to
        // Pedestrian, 8 to UAV, 2 to Static, 3 to Quasistatic and any other value to Automotive;
        // for example, 8 sends "setReceiverDynamics, Moderate, UAV".
        sendCommand("setReceiverDynamics, Moderate, " + (!this.settings.nav.isRtcmEnabled() ? dynamics != 0 ? dynamics != 8 ? dynamics != 2 ? dynamics != 3 ? "Automotive" : "Quasistatic" : "Static" : "UAV" : "Pedestrian" : "Static") + "\r\n");
    }

    @Override
    public final void sendRtcmConfig() {
        if ((this.settings.outputRates.cfgL & 81920) != 0 || this.settings.pending) {
        }
        // The formatting, output and interval commands are sent only with RTCM enabled. The
        // formatting list comes from the same buildSignalList arguments that sendNavConfig uses.
        if (this.settings.nav.isRtcmEnabled()) {
            sendCommand("setRTCMv3Formatting, 0," + buildSignalList(!this.settings.rover, this.settings.clas.enabled) + "\r\n");
            NavState navState = this.settings.nav;
            // dualFrequency adds RTCM1008 to the base RTCM1005. modeId 1 appends RTCM1004, plus
            // RTCM1012 with GLONASS. For example, dualFrequency with modeId 1 and no GLONASS sends
            // "setRTCMv3Output, COM1, RTCM1005+RTCM1008+RTCM1004". Any other modeId builds from
            // RTCM1075 plus one message per enabled constellation.
            String output = navState.dualFrequency ? "setRTCMv3Output, COM1, RTCM1005+RTCM1008" : "setRTCMv3Output, COM1, RTCM1005";
            if (navState.modeId == 1) {
                output = output + "+RTCM1004";
                if (this.settings.glonass) {
                    output = StringFormatter.join(output, "+RTCM1012");
                }
            } else {
                // useNewMsm picks 1115, 1085, 1095 and 1125, and otherwise 1117, 1087, 1097 and
                // 1127. GLONASS also always adds RTCM1230.
                String msm = output + "+RTCM1075";
                if (this.settings.qzss) {
                    StringBuilder builder = StringFormatter.newBuilder(msm);
                    msm = navState.useNewMsm ? "+RTCM1115" : "+RTCM1117";
                    builder.append(msm);
                    msm = builder.toString();
                }
                if (this.settings.glonass) {
                    StringBuilder builder = StringFormatter.newBuilder(msm);
                    msm = navState.useNewMsm ? "+RTCM1085" : "+RTCM1087";
                    builder.append(msm);
                    msm = StringFormatter.join(builder.toString(), "+RTCM1230");
                }
                if (this.settings.galileo) {
                    StringBuilder builder = StringFormatter.newBuilder(msm);
                    msm = navState.useNewMsm ? "+RTCM1095" : "+RTCM1097";
                    builder.append(msm);
                    msm = builder.toString();
                }
                if (this.settings.beidou) {
                    StringBuilder builder = StringFormatter.newBuilder(msm);
                    msm = navState.useNewMsm ? "+RTCM1125" : "+RTCM1127";
                    builder.append(msm);
                    msm = builder.toString();
                }
                output = msm;
            }
            sendCommand(output + "\r\n");
            // RTCM1007|8 is listed only with dualFrequency, and rtcmInterval is appended as it is,
            // without formatting.
            sendCommand((navState.dualFrequency ? "setRTCMv3Interval, RTCM1005|6+RTCM1007|8+RTCM1230, " : "setRTCMv3Interval, RTCM1005|6+RTCM1230, ") + navState.rtcmInterval + "\r\n");
        }
        // COM1's data modes include RTCMv3 only when RTCM is enabled. When RTCM is disabled, RTCM
        // output is also set to none.
        if (!this.settings.nav.isRtcmEnabled()) {
            sendCommand("setDataInOut, COM1, auto, SBF+NMEA\r\n");
            sendCommand("setRTCMv3Output, COM1, none\r\n");
        } else {
            sendCommand("setDataInOut, COM1, auto, SBF+NMEA+RTCMv3\r\n");
        }
    }

    /**
     * withoutL5 selects the list without L5 signals, and clas drops GPSL2C. With both false and
     * no other constellation the result is "GPSL1CA+GPSL2PY+GPSL2C+GPSL5". With withoutL5 true
     * and only GLONASS it is "GPSL1CA+GPSL2PY+GPSL2C+GLOL1CA+GLOL2CA".
     */
    public final String buildSignalList(boolean withoutL5, boolean clas) {
        // The leading part is non-empty only when both flags are false, which is exactly the
        // branch that appends L5 signals below.
        String signals = (!withoutL5 && !clas) ? "GPSL1CA+" + (clas ? "GPSL2PY" : "GPSL2PY+GPSL2C") : "";
        if (withoutL5 || clas) {
            String list = signals + "GPSL1CA+" + (clas ? "GPSL2PY" : "GPSL2PY+GPSL2C");
            if (this.settings.qzss) {
                list = list + "+QZSL1CA+QZSL2C";
            }
            if (this.settings.glonass) {
                list = list + "+GLOL1CA+GLOL2CA";
            }
            if (this.settings.galileo) {
                list = list + "+GALL1BC+GALE5b";
            }
            if (this.settings.beidou) {
                list = StringFormatter.join(list, "+BDSB1I+BDSB2I+BDSB3I");
            }
            this.settings.getClass();
            if (this.settings.sbas) {
                list = list + "+GEOL1";
            }
            signals = list;
        } else {
            signals = signals + "+GPSL5";
            if (this.settings.qzss) {
                signals = StringFormatter.join(signals, "+QZSL1CA+QZSL2C+QZSL5");
            }
            if (this.settings.glonass) {
                signals = StringFormatter.join(signals, "+GLOL1CA+GLOL2CA+GLOL3");
            }
            if (this.settings.galileo) {
                StringBuilder builder = StringFormatter.joinBuilder(signals, "+GALL1BC+GALE5a");
                // With noE5b set, this branch tracks E5a but leaves out E5b.
                builder.append(!this.settings.noE5b ? "+GALE5b" : "");
                signals = builder.toString();
            }
            if (this.settings.beidou) {
                signals = StringFormatter.join(signals, "+BDSB1I+BDSB2I+BDSB3I");
            }
            this.settings.getClass();
            if (this.settings.sbas) {
                signals = StringFormatter.join(signals, "+GEOL1+GEOL5");
            }
        }
        return (signals.length() <= 0 || signals.charAt(0) != '+') ? signals : signals.substring(1);
    }

    @Override
    public final int changeUbxPortConfig(int cmdTime, boolean outenable) {
        return 0;
    }

    @Override
    public final boolean detectFirmware() {
        return true;
    }

    /**
     * Whole seconds become secN and anything else becomes msecN: 1000 gives sec1, 2000 gives sec2,
     * 500 gives msec500 and 1500 gives msec1500. ms is not range-checked, so 0 gives sec0.
     */
    public static String formatInterval(int ms) {
        return (ms % 1000 == 0 ? String.format("sec%d", Integer.valueOf(ms / 1000)) : String.format("msec%d", Integer.valueOf(ms))).trim();
    }

    /**
     * Flag step 1 goes out before the pending messages and step 2 after them. Pending messages are
     * sent only when useStartup is true.
     */
    @Override
    public final void update(String version, boolean useStartup, boolean option) {
        this.session.sendMessageFlags(useStartup, option, (byte) 1);
        if (useStartup) {
            sendPendingMessages();
        }
        this.session.sendMessageFlags(useStartup, option, (byte) 2);
    }

    /**
     * Stream2 and Stream7 are switched off only when enabled is false and no RTCM output is active.
     * With satEnabled, MeasEpoch goes to Stream7 at outputRates.interval and Stream2 keeps
     * ChannelStatus+DOP at one second. Without it, all three share Stream2 and Stream7 is switched
     * off.
     */
    @Override
    public final void changeNavSatRate(boolean enabled) {
        // Stream7 defaults to off and changes only in the satEnabled branch, so the final send
        // always sets it.
        boolean rtcmActive = this.settings.outputRates.activeCount() > 0;
        String oneSecond = formatInterval(1000);
        if (!enabled && !rtcmActive) {
            sendCommand("sso, Stream2,COM1,none,off \r\n");
            sendCommand("sso, Stream7,COM1,none,off \r\n");
            return;
        }
        String stream7 = "sso,Stream7,COM1,none,off \r\n";
        if (this.settings.outputRates.satEnabled) {
            // ChannelStatus+DOP stay at one second in both branches; only MeasEpoch moves between
            // Stream2 and Stream7.
            sendCommand(String.format("sso,Stream2,COM1,ChannelStatus+DOP,%s\r\n", oneSecond));
            stream7 = String.format("sso,Stream7,COM1,MeasEpoch,%s\r\n", formatInterval(this.settings.outputRates.interval));
        } else {
            sendCommand(String.format("sso,Stream2,COM1,MeasEpoch+ChannelStatus+DOP,%s\r\n", oneSecond));
        }
        sendCommand(stream7);
    }

    @Override
    public final void onConfigDone() {
        // Sends the position mode, then the RTCM setup, then applies the profile from
        // currentProfile through setLevel.
        sendPositionConfig();
        sendRtcmConfig();
        setLevel(this.settings.currentProfile());
    }

    @Override
    public final void configureOutputs(boolean flag1, boolean flag2) {
    }

    @Override
    public final int queryStatus() {
        return 0;
    }

    @Override
    public final void setCode(byte code) {
    }

    @Override
    public final void sendDefaultSettings() {
    }

    @Override
    public final void sendMessageRates() {
        String stream4;
        String stream5;
        DeviceState deviceState = this.settings;
        OutputRates rates = deviceState.outputRates;
        // A firmware version of 64 or above sends "snv, v4x" and lower versions send "snv, v3x".
        // gpsOnly selects the GP talker id, and otherwise GN is used.
        sendCommand(deviceState.firmware.version >= 64 ? "snv, v4x\r\n" : "snv, v3x\r\n");
        sendCommand(this.settings.firmware.gpsOnly ? "snti, GP\r\n" : "snti, GN\r\n");
        if (rates.rateOf(rates.rmc) > 0) {
            stream4 = "+RMC";
        } else {
            stream4 = "";
        }
        if (rates.rateOf(rates.gll) > 0) {
            stream4 = StringFormatter.newBuilder(stream4).append("+GLL").toString();
        }
        // GGA is also added when nav.ggaInterval is positive, even if its own rate is zero.
        if (rates.rateOf(rates.gga) > 0 || this.settings.nav.ggaInterval > 0) {
            stream4 = StringFormatter.newBuilder(stream4).append("+GGA").toString();
        }
        if (rates.rateOf(rates.vtg) > 0) {
            stream4 = StringFormatter.newBuilder(stream4).append("+VTG").toString();
        }
        if (rates.rateOf(rates.gns) > 0) {
            stream4 = StringFormatter.newBuilder(stream4).append("+GNS").toString();
        }
        // Stream4 follows outputRates.interval, so a 1000 ms interval gives sec1. substring(1) drops
        // the leading '+'. If no message has a rate, the stream is switched off instead.
        sendCommand(stream4.length() == 0 ? "sno, Stream4, COM1, none, off \r\n" : String.format("sno, Stream4, COM1, %s, %s\r\n", stream4.substring(1), formatInterval(this.settings.outputRates.interval)));
        if (rates.rateOf(rates.gsa) > 0) {
            stream5 = "+GSA";
        } else {
            stream5 = "";
        }
        if (rates.rateOf(rates.gsv) > 0) {
            stream5 = StringFormatter.newBuilder(stream5).append("+GSV").toString();
        }
        if (rates.rateOf(rates.gst) > 0) {
            stream5 = StringFormatter.newBuilder(stream5).append("+GST").toString();
        }
        if (rates.rateOf(rates.zda) > 0) {
            stream5 = StringFormatter.newBuilder(stream5).append("+ZDA").toString();
        }
        // Stream5 always runs at one second, whatever outputRates.interval is.
        sendCommand(stream5.length() == 0 ? "sno, Stream5, COM1, none, off \r\n" : String.format("sno, Stream5, COM1, %s, sec1\r\n", stream5.substring(1)));
        // With needsConfig set, the calibration header and its three bytes go out as one binary
        // packet written into the connection buffer and flushed, not through sendCommand.
        if (this.settings.needsConfig) {
            PacketWriter packetWriter = new PacketWriter(0);
            packetWriter.writeInt(1079181313, this.settings.calibration.header);
            packetWriter.writeByte(this.settings.calibration.first, 542310402);
            packetWriter.writeByte(this.settings.calibration.second, 542310403);
            packetWriter.writeByte(this.settings.calibration.third, 542310404);
            packetWriter.writeTo(this.connection.buffer, false);
            this.connection.flush(true);
        }
    }

    @Override
    public final void refreshProtocol() {
    }

    @Override
    public final void onStaticResult(int mode) {
        if (mode != 1) {
            switch (mode) {
                case 8:
                    sendCommand(String.format("exeResetReceiver, Hard, Config\r\n", new Object[0]));
                    this.session.buildConfigMessage(16384).writeTo(this.connection.buffer, false);
                    this.connection.flush(true);
                    return;
                case 4:
                case 2:
                    sendCommand(String.format("exeResetReceiver, Hard, none\r\n", new Object[0]));
                    if (this.session.enabled) {
                        this.session.buildConfigMessage(16384).writeTo(this.connection.buffer, false);
                        this.connection.flush(true);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            if (this.settings.clas.enabled) {
                // With CLAS hardware, the L6E channel is switched on before the nav config is
                // resent.
                sendCommand("scls, auto, L6E, on\r\n");
            }
            DeviceState deviceState = this.settings;
            // enabled and four constellation flags are cleared, so the first sendNavConfig builds
            // lists with GPS and, if set, SBAS only. The saved values are restored before the
            // second call, with GpsDevice.sleep(500) between the two calls.
            deviceState.enabled = false;
            boolean galileo = deviceState.galileo;
            boolean glonass = deviceState.glonass;
            boolean beidou = deviceState.beidou;
            boolean qzss = deviceState.qzss;
            deviceState.galileo = false;
            deviceState.beidou = false;
            deviceState.glonass = false;
            deviceState.qzss = false;
            sendNavConfig();
            GpsDevice.sleep(500);
            deviceState.enabled = true;
            deviceState.galileo = galileo;
            deviceState.beidou = beidou;
            deviceState.glonass = glonass;
            deviceState.qzss = qzss;
            sendNavConfig();
            sendCommand("exeResetNavFilter, all \r\n");
            sendCommand("exeResetNavFilter, all \r\n");
            sendCommand("setNetworkRTKConfig, VRS\r\n");
        }
    }
}
