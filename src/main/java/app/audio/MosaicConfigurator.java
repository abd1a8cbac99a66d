package app.audio;

import bluetooth.GpsDevice;
import app.gnss.FileList;
import app.gnss.PacketWriter;
import app.util.StringFormatter;

import java.nio.ByteBuffer;

/**
 * Drives the receiver with plain-text commands, each ending in "\r\n" and written one at a time
 * through the shared GPS device buffer.
 */
public final class MosaicConfigurator extends F9Configurator {
    public MosaicConfigurator(DeviceState deviceState, GpsDevice gpsDevice) {
        super(deviceState, gpsDevice);
    }

    /**
     * The PVT stream always follows outputRates.interval, and the argument is not read. The OSNMA
     * usage command goes out on every call.
     */
    @Override
    public final void changeNavPvtRate(boolean z) {
        sendCommand(String.format("sso, Stream1, COM1, PVTGeodetic, %s \r\n", formatInterval(((DeviceState) this.settings).outputRates.interval)));
        sendCommand("setGalOSNMAUsage,loose\r\n");
    }

    @Override
    public final void refreshLayout() {
        changeNavPvtRate(true);
    }

    @Override
    public final short getNaviRate() {
        return (short) 0;
    }

    /**
     * All commands share one device buffer, so each command overwrites the previous one. A command
     * longer than the buffer's capacity makes put throw BufferOverflowException.
     */
    public final void sendCommand(String str) {
        ByteBuffer byteBuffer = ((GpsDevice) this.connection).buffer;
        byteBuffer.clear();
        byteBuffer.rewind();
        // After put, position equals the command's byte count, and that count is the length handed
        // to sendBuffer.
        byteBuffer.put(str.getBytes());
        ((GpsDevice) this.connection).write(byteBuffer.position(), true);
    }

    /**
     * Picks the file name from the CLAS flag, writes it into a zeroed 64-byte name field and then
     * waits for five responses.
     */
    @Override
    public final void onFirmwareStart() {
        FileList fileList = new FileList();
        fileList.fileId = -85;
        fileList.version = 1;
        String str = firmwareFile();
        byte[] data = fileList.data;
        // Clearing the whole field stops bytes of an earlier, longer name from trailing the new
        // one.
        for (int i = 0; i < 64; i++) {
            data[i] = 0;
        }
        byte[] bytes = str.getBytes();
        // A name longer than data makes arraycopy throw. Both fixed names fit within 64 bytes.
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        fileList.writeTo(((GpsDevice) this.connection).buffer, false);
        for (int i2 = 0; i2 < 5; i2++) {
            ((GpsDevice) this.connection).flush(true);
        }
    }

    /** The GNSS firmware file of this receiver (CLAS or not), as the server and the SD card name it. */
    public final String firmwareFile() {
        return ((DeviceState) this.settings).clas.enabled ? "mosaic-CLAS-4.14.10.1.suf" : "mosaic-X5-4.14.10.1.suf";
    }

    @Override
    public final void onSurveyReady() {
    }

    /**
     * When z is true, Stream3 sends BaseVectorGeod every second, since formatInterval(1000) gives
     * "sec1". When z is false, Stream3 is switched off.
     */
    @Override
    public final void setAuthorized(boolean z) {
        String interval = formatInterval(1000);
        sendCommand(!z ? "sso, Stream3, COM1, none, off \r\n" : String.format("sso, Stream3, COM1, BaseVectorGeod, %s \r\n", interval));
    }

    /**
     * There are three cases. Static uses an automatic position. RTCM without static first sends a
     * fixed Geodetic1 taken from navState. Every other case runs as a rover.
     */
    @Override
    public final void sendPositionConfig() {
        String str;
        NavState navState = ((DeviceState) this.settings).nav;
        boolean z = navState.isStatic;
        boolean z2 = navState.isRtcmEnabled() && !navState.isStatic;
        if (z || z2) {
            if (z) {
                str = "spm, Static, StandAlone, auto\r\n";
            } else {
                // Geodetic1 has to be defined before the spm command that names it. Latitude and
                // longitude go out with nine decimals and height with four.
                sendCommand(String.format("sspg, Geodetic1, %.9f, %.9f, %.4f\r\n", Double.valueOf(navState.latitude), Double.valueOf(navState.longitude), Double.valueOf(navState.altitude)));
                str = "spm, Static, StandAlone, Geodetic1\r\n";
            }
        } else {
            // Rover setup also sets the dynamics limits and VRS network mode before it sends the
            // position mode.
            sendCommand("sdca, 400.0, 60.0, 0.0, 600.0\r\n");
            sendCommand("setNetworkRTKConfig, VRS\r\n");
            str = "spm, Rover, StandAlone+SBAS+DGPS+RTK \r\n";
        }
        sendCommand(str);
    }

    /**
     * Stream6 carries raw data while the raw measurement output has a rate, or when noE5b or rawAll
     * forces it. Otherwise Stream6 is switched off.
     */
    @Override
    public final void sendRateConfig() {
        String str;
        // Passing true means Stream2 and Stream7 are never switched off from here.
        changeNavSatRate(true);
        boolean z = ((DeviceState) this.settings).outputRates.rateOf(((DeviceState) this.settings).outputRates.rawx) > 0;
        // noE5b and rawAll add their components even when no rate is active. For example, rawAll
        // alone selects GPSRawCA+QZSRawL1CA and then adds GALRawINAV.
        if (((DeviceState) this.settings).outputRates.rateOf(((DeviceState) this.settings).outputRates.rawx) != 0 || ((DeviceState) this.settings).noE5b || ((DeviceState) this.settings).rawAll) {
            str = "sso, Stream6, COM1, GPSRawCA";
            if ((((DeviceState) this.settings).qzss && z) || ((DeviceState) this.settings).noE5b || ((DeviceState) this.settings).rawAll) {
                str = "sso, Stream6, COM1, GPSRawCA+QZSRawL1CA";
            }
            if ((((DeviceState) this.settings).glonass && z) || ((DeviceState) this.settings).noE5b) {
                str = str + "+GLORawCA";
            }
            if ((((DeviceState) this.settings).galileo && z) || ((DeviceState) this.settings).noE5b || ((DeviceState) this.settings).rawAll) {
                str = StringFormatter.join(str, "+GALRawINAV");
            }
            if (((DeviceState) this.settings).sbas && z) {
                str = StringFormatter.join(str, "+GEORawL1");
            }
            if (((DeviceState) this.settings).beidou && z) {
                str = StringFormatter.join(str, "+BDSRaw");
            }
            ((DeviceState) this.settings).getClass();
            // QZSRawL6 is requested only when CLAS is present, raw L6 data is wanted and
            // clasEnabled is off.
            if (((DeviceState) this.settings).clas.enabled && (((DeviceState) this.settings).rawAll || ((DeviceState) this.settings).rawL6) && !((DeviceState) this.settings).clasEnabled) {
                str = StringFormatter.join(str, "+QZSRawL6");
            }
            // L5 and FNAV raw data are added only for rawAll rovers without CLAS.
            if (((DeviceState) this.settings).rawAll && ((DeviceState) this.settings).rover && !((DeviceState) this.settings).clas.enabled) {
                str = StringFormatter.join(str, "+GALRawFNAV+GPSRawL5+QZSRawL5");
            }
            str = StringFormatter.join(str, ", OnChange \r\n");
        } else {
            str = "sso, Stream6, COM1, none, off \r\n";
        }
        sendCommand(str);
    }

    /**
     * Sets the tracked (snt) and used (snu) signals, the CLAS L6 channel and the sem and scm
     * modes. It always returns 1.
     */
    @Override
    public final int sendNavConfig() {
        // Non-rovers get the signal list without L5 signals (see buildSignalList).
        boolean z = !((DeviceState) this.settings).rover;
        String str = "snt, " + buildSignalList(z, ((DeviceState) this.settings).clas.enabled);
        // With CLAS, L6 is always tracked but is used only when clasEnabled is also set.
        if (((DeviceState) this.settings).clas.enabled) {
            str = StringFormatter.join(str, "+QZSL6");
        }
        sendCommand(str + "\r\n");
        String str2 = "snu, " + buildSignalList(z, ((DeviceState) this.settings).clas.enabled);
        if (((DeviceState) this.settings).clas.enabled && ((DeviceState) this.settings).clasEnabled) {
            str2 = StringFormatter.join(str2, "+QZSL6");
        }
        String str3 = str2 + "\r\n";
        sendCommand(str3);
        if (((DeviceState) this.settings).clas.enabled) {
            sendCommand("setCLASCrustalDeformation, off\r\n");
            // L6D is chosen only when clasEnabled is set and the state is not crustal. Every other
            // case uses L6E.
            if (!((DeviceState) this.settings).clasEnabled || ((DeviceState) this.settings).nav.isCrustal()) {
                str3 = "scls, auto, L6E\r\n";
            } else {
                str3 = "scls, auto, L6D\r\n";
            }
        }
        sendCommand(str3);
        sendCommand(String.format("sem, all, %d\r\n", Integer.valueOf(((DeviceState) this.settings).semMode)));
        sendCommand(String.format("scm, all, %d\r\n", Integer.valueOf(((DeviceState) this.settings).scmMode)));
        return 1;
    }

    /**
     * With RTCM enabled the dynamics are always Static. Otherwise dynamicsMode maps 0 to
     * Pedestrian, 8 to UAV, 2 to Static, 3 to Quasistatic and any other value to Automotive.
     */
    @Override
    public final void sendNavSettings() {
        byte b = ((DeviceState) this.settings).dynamicsMode;
        sendCommand("setReceiverDynamics, Moderate, " + (!((DeviceState) this.settings).nav.isRtcmEnabled() ? b != 0 ? b != 8 ? b != 2 ? b != 3 ? "Automotive" : "Quasistatic" : "Static" : "UAV" : "Pedestrian" : "Static") + "\r\n");
    }

    /**
     * With RTCM on, this sets the RTCM signal set, message list and intervals, and adds RTCMv3 to
     * COM1's protocols. With RTCM off, RTCM output is set to none and COM1 carries only SBF and
     * NMEA.
     */
    @Override
    public final void sendRateConfig2() {
        if ((((DeviceState) this.settings).outputRates.cfgL & 81920) != 0 || ((DeviceState) this.settings).pending) {
        }
        if (((DeviceState) this.settings).nav.isRtcmEnabled()) {
            sendCommand("setRTCMv3Formatting, 0," + buildSignalList(!((DeviceState) this.settings).rover, ((DeviceState) this.settings).clas.enabled) + "\r\n");
            NavState navState = ((DeviceState) this.settings).nav;
            // dualFrequency adds RTCM1008. For example, modeId 1 without GLONASS gives
            // "setRTCMv3Output, COM1, RTCM1005+RTCM1008+RTCM1004".
            String concat = navState.dualFrequency ? "setRTCMv3Output, COM1, RTCM1005+RTCM1008" : "setRTCMv3Output, COM1, RTCM1005";
            if (navState.modeId == 1) {
                concat = concat + "+RTCM1004";
                if (((DeviceState) this.settings).glonass) {
                    concat = StringFormatter.join(concat, "+RTCM1012");
                }
            } else {
                // Other modes add one message per enabled constellation. useNewMsm picks the
                // lower-numbered message of each pair.
                String concat2 = concat + "+RTCM1075";
                if (((DeviceState) this.settings).qzss) {
                    StringBuilder newBuilder = StringFormatter.newBuilder(concat2);
                    concat2 = navState.useNewMsm ? "+RTCM1115" : "+RTCM1117";
                    newBuilder.append(concat2);
                    concat2 = newBuilder.toString();
                }
                if (((DeviceState) this.settings).glonass) {
                    StringBuilder newBuilder2 = StringFormatter.newBuilder(concat2);
                    concat2 = navState.useNewMsm ? "+RTCM1085" : "+RTCM1087";
                    newBuilder2.append(concat2);
                    concat2 = StringFormatter.join(newBuilder2.toString(), "+RTCM1230");
                }
                if (((DeviceState) this.settings).galileo) {
                    StringBuilder newBuilder3 = StringFormatter.newBuilder(concat2);
                    concat2 = navState.useNewMsm ? "+RTCM1095" : "+RTCM1097";
                    newBuilder3.append(concat2);
                    concat2 = newBuilder3.toString();
                }
                if (((DeviceState) this.settings).beidou) {
                    StringBuilder newBuilder4 = StringFormatter.newBuilder(concat2);
                    concat2 = navState.useNewMsm ? "+RTCM1125" : "+RTCM1127";
                    newBuilder4.append(concat2);
                    concat2 = newBuilder4.toString();
                }
                concat = concat2;
            }
            sendCommand(concat + "\r\n");
            // navState.rtcmInterval is appended exactly as it is. dualFrequency adds the 1007/8
            // group.
            sendCommand((navState.dualFrequency ? "setRTCMv3Interval, RTCM1005|6+RTCM1007|8+RTCM1230, " : "setRTCMv3Interval, RTCM1005|6+RTCM1230, ") + navState.rtcmInterval + "\r\n");
        }
        if (!((DeviceState) this.settings).nav.isRtcmEnabled()) {
            sendCommand("setDataInOut, COM1, auto, SBF+NMEA\r\n");
            sendCommand("setRTCMv3Output, COM1, none\r\n");
        } else {
            sendCommand("setDataInOut, COM1, auto, SBF+NMEA+RTCMv3\r\n");
        }
    }

    /**
     * z selects the list without L5 signals, and z2 (CLAS) drops GPSL2C. With both false and no
     * other constellation the result is "GPSL1CA+GPSL2PY+GPSL2C+GPSL5". With z true and only
     * GLONASS it is "GPSL1CA+GPSL2PY+GPSL2C+GLOL1CA+GLOL2CA".
     */
    public final String buildSignalList(boolean z, boolean z2) {
        // Only the L5 branch builds on this prefix; the other branch starts from an empty string.
        String format = (!z && !z2) ? "GPSL1CA+" + (z2 ? "GPSL2PY" : "GPSL2PY+GPSL2C") : "";
        if (z || z2) {
            String join = format + "GPSL1CA+" + (z2 ? "GPSL2PY" : "GPSL2PY+GPSL2C");
            if (((DeviceState) this.settings).qzss) {
                join = join + "+QZSL1CA+QZSL2C";
            }
            if (((DeviceState) this.settings).glonass) {
                join = join + "+GLOL1CA+GLOL2CA";
            }
            if (((DeviceState) this.settings).galileo) {
                join = join + "+GALL1BC+GALE5b";
            }
            if (((DeviceState) this.settings).beidou) {
                join = StringFormatter.join(join, "+BDSB1I+BDSB2I+BDSB3I");
            }
            ((DeviceState) this.settings).getClass();
            if (((DeviceState) this.settings).sbas) {
                join = join + "+GEOL1";
            }
            format = join;
        } else {
            format = format + "+GPSL5";
            if (((DeviceState) this.settings).qzss) {
                format = StringFormatter.join(format, "+QZSL1CA+QZSL2C+QZSL5");
            }
            if (((DeviceState) this.settings).glonass) {
                format = StringFormatter.join(format, "+GLOL1CA+GLOL2CA+GLOL3");
            }
            if (((DeviceState) this.settings).galileo) {
                StringBuilder joinBuilder = StringFormatter.joinBuilder(format, "+GALL1BC+GALE5a");
                // noE5b removes GALE5b, and only from the L5 list.
                joinBuilder.append(!((DeviceState) this.settings).noE5b ? "+GALE5b" : "");
                format = joinBuilder.toString();
            }
            if (((DeviceState) this.settings).beidou) {
                format = StringFormatter.join(format, "+BDSB1I+BDSB2I+BDSB3I");
            }
            ((DeviceState) this.settings).getClass();
            if (((DeviceState) this.settings).sbas) {
                format = StringFormatter.join(format, "+GEOL1+GEOL5");
            }
        }
        // A leading '+' is dropped, and an empty string is returned unchanged.
        return (format.length() <= 0 || format.charAt(0) != '+') ? format : format.substring(1);
    }

    @Override
    public final int changeUbxPortConfig(int i, boolean z) {
        return 0;
    }

    @Override
    public final boolean detectFirmware() {
        return true;
    }

    /**
     * Whole seconds use the sec form and anything else uses msec. 1000 gives "sec1", 3000 gives
     * "sec3", 250 gives "msec250" and 0 gives "sec0".
     */
    public static String formatInterval(int i) {
        return (i % 1000 == 0 ? String.format("sec%d", Integer.valueOf(i / 1000)) : String.format("msec%d", Integer.valueOf(i))).trim();
    }

    /**
     * Flag step 1 goes out before the pending messages and step 2 after them. Pending messages are
     * sent only when z is true.
     */
    @Override
    public final void update(String str, boolean z, boolean z2) {
        UbxCommands ubxCommands = this.session;
        ubxCommands.sendMessageFlags(z, z2, (byte) 1);
        if (z) {
            sendPendingMessages();
        }
        ubxCommands.sendMessageFlags(z, z2, (byte) 2);
    }

    /**
     * Stream2 and Stream7 are switched off only when z is false and no RTCM output is active.
     * With satEnabled, MeasEpoch goes to Stream7 at outputRates.interval and Stream2 keeps
     * ChannelStatus+DOP at one second. Without it, all three share Stream2 and Stream7 is switched
     * off.
     */
    @Override
    public final void changeNavSatRate(boolean z) {
        boolean z2 = ((DeviceState) this.settings).outputRates.activeCount() > 0;
        String formatInterval = formatInterval(1000);
        if (!z && !z2) {
            sendCommand("sso, Stream2,COM1,none,off \r\n");
            sendCommand("sso, Stream7,COM1,none,off \r\n");
            return;
        }
        String str = "sso,Stream7,COM1,none,off \r\n";
        if (((DeviceState) this.settings).outputRates.satEnabled) {
            sendCommand(String.format("sso,Stream2,COM1,ChannelStatus+DOP,%s\r\n", formatInterval));
            str = String.format("sso,Stream7,COM1,MeasEpoch,%s\r\n", formatInterval(((DeviceState) this.settings).outputRates.interval));
        } else {
            sendCommand(String.format("sso,Stream2,COM1,MeasEpoch+ChannelStatus+DOP,%s\r\n", formatInterval));
        }
        sendCommand(str);
    }

    /**
     * The position mode goes out before the RTCM and port setup, and status polling comes last.
     */
    @Override
    public final void onConfigDone() {
        sendPositionConfig();
        sendRateConfig2();
        setLevel(((DeviceState) this.settings).currentProfile());
    }

    @Override
    public final void configureOutputs(boolean z, boolean z2) {
    }

    @Override
    public final int queryStatus() {
        return 0;
    }

    @Override
    public final void setCode(byte b) {
    }

    @Override
    public final void sendDefaultSettings() {
    }

    /**
     * Sends the NMEA version (firmware version 64 and up uses v4x) and the talker ID. It then
     * builds two NMEA streams from the message rates and finally sends the binary calibration
     * packet if needsConfig is set.
     */
    @Override
    public final void sendMessageRates() {
        String str;
        String str2;
        DeviceState deviceState = (DeviceState) this.settings;
        OutputRates rates = deviceState.outputRates;
        sendCommand(deviceState.firmware.version >= 64 ? "snv, v4x\r\n" : "snv, v3x\r\n");
        sendCommand(((DeviceState) this.settings).firmware.gpsOnly ? "snti, GP\r\n" : "snti, GN\r\n");
        if (rates.rateOf(rates.rmc) > 0) {
            str = "+RMC";
        } else {
            str = "";
        }
        if (rates.rateOf(rates.gll) > 0) {
            str = StringFormatter.newBuilder(str).append("+GLL").toString();
        }
        // GGA also goes out when navState.ggaInterval is positive, even if the GGA rate is zero.
        if (rates.rateOf(rates.gga) > 0 || ((DeviceState) this.settings).nav.ggaInterval > 0) {
            str = StringFormatter.newBuilder(str).append("+GGA").toString();
        }
        if (rates.rateOf(rates.vtg) > 0) {
            str = StringFormatter.newBuilder(str).append("+VTG").toString();
        }
        if (rates.rateOf(rates.gns) > 0) {
            str = StringFormatter.newBuilder(str).append("+GNS").toString();
        }
        // Stream4 follows outputRates.interval, so a 1000 ms interval gives sec1. substring(1) drops
        // the leading '+'. If no message has a rate, the stream is switched off instead.
        sendCommand(str.length() == 0 ? "sno, Stream4, COM1, none, off \r\n" : String.format("sno, Stream4, COM1, %s, %s\r\n", str.substring(1), formatInterval(((DeviceState) this.settings).outputRates.interval)));
        if (rates.rateOf(rates.gsa) > 0) {
            str2 = "+GSA";
        } else {
            str2 = "";
        }
        if (rates.rateOf(rates.gsv) > 0) {
            str2 = StringFormatter.newBuilder(str2).append("+GSV").toString();
        }
        if (rates.rateOf(rates.gst) > 0) {
            str2 = StringFormatter.newBuilder(str2).append("+GST").toString();
        }
        if (rates.rateOf(rates.zda) > 0) {
            str2 = StringFormatter.newBuilder(str2).append("+ZDA").toString();
        }
        // Stream5 always runs at one second, whatever outputRates.interval is.
        sendCommand(str2.length() == 0 ? "sno, Stream5, COM1, none, off \r\n" : String.format("sno, Stream5, COM1, %s, sec1\r\n", str2.substring(1)));
        // The calibration packet is written straight into the device buffer, followed by a wait
        // for one response.
        if (((DeviceState) this.settings).needsConfig) {
            PacketWriter packetWriter = new PacketWriter(0);
            packetWriter.writeInt(1079181313, ((DeviceState) this.settings).calibration.header);
            packetWriter.writeByte(((DeviceState) this.settings).calibration.first, 542310402);
            packetWriter.writeByte(((DeviceState) this.settings).calibration.second, 542310403);
            packetWriter.writeByte(((DeviceState) this.settings).calibration.third, 542310404);
            packetWriter.writeTo(((GpsDevice) this.connection).buffer, false);
            ((GpsDevice) this.connection).flush(true);
        }
    }

    @Override
    public final void refreshProtocol() {
    }

    /**
     * 1 re-applies the navigation config, 8 does a hard reset with Config, and 2 and 4 do a hard
     * reset with none. Any other value does nothing.
     */
    @Override
    public final void onStaticResult(int i) {
        if (i != 1) {
            switch (i) {
                case 8:
                    sendCommand(String.format("exeResetReceiver, Hard, Config\r\n", new Object[0]));
                    this.session.buildConfigMessage(16384).writeTo(((GpsDevice) this.connection).buffer, false);
                    ((GpsDevice) this.connection).flush(true);
                    return;
                case 4:
                case 2:
                    sendCommand(String.format("exeResetReceiver, Hard, none\r\n", new Object[0]));
                    // For 2 and 4 the config message follows only when the session is enabled. For
                    // 8 it always follows.
                    if (this.session.enabled) {
                        this.session.buildConfigMessage(16384).writeTo(((GpsDevice) this.connection).buffer, false);
                        ((GpsDevice) this.connection).flush(true);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            if (((DeviceState) this.settings).clas.enabled) {
                sendCommand("scls, auto, L6E, on\r\n");
            }
            // Sends a GPS-only config first, waits 500 ms, then restores the saved constellation
            // flags and sends the full config. sendNavConfig reads these flags, so they must be
            // saved before they are cleared.
            DeviceState deviceState = (DeviceState) this.settings;
            deviceState.enabled = false;
            boolean z = deviceState.galileo;
            boolean z2 = deviceState.glonass;
            boolean z3 = deviceState.beidou;
            boolean z4 = deviceState.qzss;
            deviceState.galileo = false;
            deviceState.beidou = false;
            deviceState.glonass = false;
            deviceState.qzss = false;
            sendNavConfig();
            GpsDevice.sleep(500);
            DeviceState deviceState2 = (DeviceState) this.settings;
            deviceState2.enabled = true;
            deviceState2.galileo = z;
            deviceState2.beidou = z3;
            deviceState2.glonass = z2;
            deviceState2.qzss = z4;
            sendNavConfig();
            sendCommand("exeResetNavFilter, all \r\n");
            sendCommand("exeResetNavFilter, all \r\n");
            sendCommand("setNetworkRTKConfig, VRS\r\n");
        }
    }
}
