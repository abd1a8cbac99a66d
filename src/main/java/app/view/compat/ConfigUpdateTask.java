/*
 * Serves two roles, chosen by the mode field. As a content-info builder, it holds a ClipData,
 * source, flags, link Uri and extras, and build copies it into a checked mode-1 instance wrapped
 * by ContentInfoCompat. As an update task bound to a TrackingService, other code adds pending bits
 * with addSourceFlags and per-bit values in the map kept in linkUri. applyUpdateFlags then reads
 * the pending bits through the service's eventLock, runs the branch for each set bit in a fixed
 * order against the service's handler, settings and state updater, and ends with reset. Pending
 * bits, the value map and the flags field are read and written only under the task's own monitor.
 */
package app.view.compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContentInfo;

import app.audio.OutputRates;
import app.audio.DeviceState;
import app.audio.FileScanner;
import app.audio.GpsConfigurator;
import app.audio.MosaicConfigurator;
import app.audio.F9Configurator;
import app.audio.NtripState;
import app.audio.SurveySession;
import app.audio.TrackingService;
import app.firmware.FirmwareDownloader;
import app.gnss.BaseStation;
import app.gnss.RawLogHeader;
import app.gnss.Sequencer;
import app.status.ControlFlags;
import app.status.RateStatus;
import app.survey.GeoidModel;
import app.survey.ResourceHelper;
import app.survey.SurveySettings;
import app.util.StringFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ConfigUpdateTask implements ContentInfoBuilder, ContentInfoSpec {
    // 1 = content info copy, 2 = update task bound to a TrackingService
    public int mode;

    /**
     * Builder mode keeps the ClipData here; the update constructor stores a four-int array
     * instead.
     */
    public final Object clip;
    // in update mode: the pending update flags
    public int source;
    // in update mode: the TrackingService
    public Object extras;
    // in update mode: the map of flag to value
    public Object linkUri;
    /**
     * Builder mode keeps the content flags here; in update mode getMappedValue also writes each
     * looked-up value into this field.
     */
    public int flags;

    // Applies the pending update flags of the task to its service, then clears them.
    public static void applyUpdateFlags(ConfigUpdateTask task) {
        // When no bit is pending, every branch is skipped but the reset at the end still runs and
        // empties the value map.
        int flags = ((TrackingService) task.extras).eventLock.getPendingFlags();
        if (flags != 0) {
            ((TrackingService) task.extras).state = flags;
            // Bit 1 does a full reconfiguration. The handler is stopped, any pending rate status
            // is applied once, and the bridge target takes auto mode and logging from settings.
            // The views are refreshed while configuring is true, and the receiver input is cleared
            // last.
            if ((flags & 1) > 0) {
                ((TrackingService) task.extras).handler.stop();
                RateStatus rateStatus = ((TrackingService) task.extras).receiverReport.rateStatus;
                if (rateStatus.pending) {
                    rateStatus.pending = false;
                    rateStatus.apply();
                }
                ((TrackingService) task.extras).handler.configuring = true;
                ((TrackingService) task.extras).stateUpdater.onConfigStart();
                ((TrackingService) task.extras).handler.bridge.target.autoMode = ((TrackingService) task.extras).settings.isAutoMode();
                ((TrackingService) task.extras).handler.bridge.target.loggingEnabled = ((TrackingService) task.extras).settings.loggingEnabled;
                TrackingService.refreshStatus((TrackingService) task.extras);
                ((TrackingService) task.extras).handler.updateStatus();
                ((TrackingService) task.extras).handler.updateSatellites();
                ((TrackingService) task.extras).handler.updatePosition(true);
                ((TrackingService) task.extras).handler.updateAccuracy();
                ((TrackingService) task.extras).handler.updateTime();
                ((TrackingService) task.extras).handler.updateMode(false);
                ((TrackingService) task.extras).handler.updateAltitude();
                ((TrackingService) task.extras).handler.updateInfo();
                ((TrackingService) task.extras).handler.updateNotification();
                ((TrackingService) task.extras).toneFeedback.enabled = ((TrackingService) task.extras).settings.beepEnabled;
                ((TrackingService) task.extras).toneFeedback.lastLevel = 0;
                // The mask is built from the output rates. Extended output alone gives 2, raw
                // output alone gives 4, both give 6 and neither gives 0.
                byte cflags = 0;
                OutputRates state = ((TrackingService) task.extras).settings.outputRates;
                if (state.extendedOutput)
                    cflags = 2;
                if (state.rawOutput)
                    cflags |= 4;
                ((TrackingService) task.extras).receiverReport.flags.setMask(cflags);
                ((TrackingService) task.extras).receiverReport.flags.send();
                ((TrackingService) task.extras).handler.configuring = false;
                // Holding the receiver lock keeps the queue clear, flush and decoder reset together
                // for other code that synchronizes on the receiver.
                synchronized (((TrackingService) task.extras).receiver) {
                    ((TrackingService) task.extras).gpsSource.queue.clear();
                    ((TrackingService) task.extras).gpsSource.flush();
                    ((TrackingService) task.extras).receiver.reset();
                }
            }
            // Either bit starts this branch, but externalConfig becomes true only for 0x1000. For
            // example, flags 0x800 alone sets it false and leaves the session active, while 0x1000
            // also ends the session.
            if (((flags & 0x800) > 0) || ((flags & 0x1000) > 0)) {
                ((TrackingService) task.extras).settings.gpsConfig.externalConfig = (flags & 0x1000) > 0;
                if (((TrackingService) task.extras).settings.gpsConfig.externalConfig) {
                    ((TrackingService) task.extras).settings.session.active = false;
                }
                ((TrackingService) task.extras).handler.bridge.target.autoMode = false;
                ((TrackingService) task.extras).handler.bridge.target.loggingEnabled = false;
                ((TrackingService) task.extras).stateUpdater.onConfigReset();
                // When keepRate is set, the handler's current rate is kept as the configured rate
                // before the views refresh.
                if (((TrackingService) task.extras).settings.gpsConfig.keepRate)
                    ((TrackingService) task.extras).settings.gpsConfig.rate = ((TrackingService) task.extras).handler.currentRate();
                ((TrackingService) task.extras).handler.updateStatus();
                ((TrackingService) task.extras).handler.updateAccuracy();
                ((TrackingService) task.extras).handler.updateTime();
                ((TrackingService) task.extras).handler.updateMode(false);
                ((TrackingService) task.extras).handler.updateInfo();
                TrackingService.refreshStatus((TrackingService) task.extras);
                ((TrackingService) task.extras).handler.updateNotification();
                ((TrackingService) task.extras).handler.notifier.update();
                ((TrackingService) task.extras).receiverReport.rateStatus.active = (((TrackingService) task.extras).settings.outputMask & 0xF) > 0;
                ((TrackingService) task.extras).settings.listener.onChanged(((TrackingService) task.extras).settings);
                // The same queue clear, flush and decoder reset as in the bit-1 branch, under the
                // receiver lock.
                synchronized (((TrackingService) task.extras).receiver) {
                    ((TrackingService) task.extras).gpsSource.queue.clear();
                    ((TrackingService) task.extras).gpsSource.flush();
                    ((TrackingService) task.extras).receiver.reset();
                }
            }
            // Bit 8 clears both state-updater flags, the opposite of what addSourceFlags does when
            // it sees bit 4.
            if ((flags & 8) > 0)
                ((TrackingService) task.extras).stateUpdater.setFlags(false, false);
            // The log command comes from the task's value map. Values 0, 1, 32 and 33 toggle
            // stream or log output; every other value switches the working mode.
            if ((flags & 0x1000000) == 16777216) {
                int logCommand = task.getMappedValue(16777216);
                if (logCommand != 1 && logCommand != 0 && logCommand != 33 && logCommand != 32) {
                    // Traced: 49 gives react and mosaic, so react_okay is false and applyMode gets
                    // (false, true, false). 51 gives react only, so react_okay comes from the
                    // saved survey settings. 3 gives mosaic only.
                    boolean react = logCommand == 49 || logCommand == 51;
                    boolean mosaic = logCommand == 3 || logCommand == 49;
                    boolean react_okay;
                    if (!mosaic) {
                        // A fresh SurveySettings is loaded from the service context; react_okay is
                        // true only when its observation method is "indirect".
                        SurveySettings surveySettings = new SurveySettings(null);
                        surveySettings.load(((TrackingService) task.extras).context);
                        react_okay = surveySettings.obsMethod.equals("indirect");
                    } else {
                        react_okay = false;
                    }
                    ((TrackingService) task.extras).settings.applyMode(!mosaic, react, react_okay);
                    ((TrackingService) task.extras).stateUpdater.refreshMode();
                    ((TrackingService) task.extras).stateUpdater.refreshLayout();
                    ((TrackingService) task.extras).stateUpdater.getCount(0, true);
                    // For react commands the control flags enable base for 49 and rover for 51. A
                    // non-react command with react_okay starts recording instead.
                    if (react) {
                        ControlFlags controlFlags = ((TrackingService) task.extras).receiverReport.flags;
                        controlFlags.baseEnabled = mosaic;
                        controlFlags.roverEnabled = !mosaic;
                        controlFlags.send();
                    } else if (react_okay) {
                        ((TrackingService) task.extras).stateUpdater.setRecording(true);
                    }
                    ((TrackingService) task.extras).handler.updatePosition(true);
                } else {
                    // Traced: 0 turns log output off, 1 turns it on, 32 turns stream output off
                    // and 33 turns it on, because each flag is set to the negation of stream.
                    boolean mosaic = logCommand == 32 || logCommand == 33;
                    boolean stream = logCommand == 0 || logCommand == 32;
                    OutputRates state = ((TrackingService) task.extras).settings.outputRates;
                    if (mosaic)
                        state.streamEnabled = !stream;
                    else
                        state.logEnabled = !stream;
                    ((TrackingService) task.extras).settings.readPreferences(PreferenceManager.getDefaultSharedPreferences(((TrackingService) task.extras).settings.context));
                    ((TrackingService) task.extras).settings.applyPreferences();
                    ((TrackingService) task.extras).stateUpdater.refreshMode();
                    ((TrackingService) task.extras).stateUpdater.sendRateConfig();
                    ((TrackingService) task.extras).stateUpdater.setLevel(((TrackingService) task.extras).settings.currentProfile());
                    // The raw log header may be null; in that case the session clear and settings
                    // push are skipped, and so is the reload below.
                    if (((TrackingService) task.extras).rawLogHeader != null) {
                        if (stream) {
                            byte data[] = ((TrackingService) task.extras).rawLogHeader.session;
                            // The session bytes are cleared before the default bytes are copied
                            // over their start.
                            RawLogHeader.clearBytes(data);
                            byte defaults[] = "".getBytes();
                            System.arraycopy(defaults, 0, data, 0, defaults.length);
                        }
                        if (mosaic)
                            ((TrackingService) task.extras).stateUpdater.setSettings(((TrackingService) task.extras).rawLogHeader);
                    }
                    // For commands 32 and 33, the control flags open input and output for 33 and
                    // close them for 32.
                    if (mosaic) {
                        ControlFlags controlFlags = ((TrackingService) task.extras).receiverReport.flags;
                        controlFlags.outputEnabled = !stream;
                        controlFlags.inputEnabled = !stream;
                        controlFlags.send();
                    }
                    ((TrackingService) task.extras).handler.updateMode(mosaic);
                    // Only command 0 reloads the raw log header from the service context.
                    if (((TrackingService) task.extras).rawLogHeader != null && logCommand == 0) {
                        ((TrackingService) task.extras).rawLogHeader.reload(((TrackingService) task.extras).context);
                    }
                }
            }
            if ((flags & 0x10) == 16)
                ((TrackingService) task.extras).stateUpdater.onSurveyReady();
            if ((flags & 0x20) == 32)
                ((TrackingService) task.extras).stateUpdater.setCode((byte) 7);
            if ((flags & 0x40) == 64)
                ((TrackingService) task.extras).stateUpdater.setCode((byte) 53);
            if ((flags & 0x800000) == 8388608)
                ((TrackingService) task.extras).stateUpdater.setAuthorized(task.getMappedValue(8388608) == 1);
            // Bit 0x100 returns to the default mode with applyMode(true, false, false), reports
            // survey completion, sends extra code 108 and marks the service as not started.
            if ((flags & 0x100) == 256) {
                ((TrackingService) task.extras).settings.applyMode(true, false, false);
                ((TrackingService) task.extras).stateUpdater.onSurveyComplete();
                ((TrackingService) task.extras).sendExtraCodes(108, 0);
                ((TrackingService) task.extras).started = false;
            }
            // The static result code is always passed on, but the service is stopped with code 108
            // only when the result is 0.
            if ((flags & 0x200) == 512) {
                int code = task.getMappedValue(512);
                ((TrackingService) task.extras).stateUpdater.onStaticResult(code);
                if (code == 0) {
                    ((TrackingService) task.extras).sendExtraCodes(108, 0);
                    ((TrackingService) task.extras).started = false;
                }
            }
            if ((flags & 0x400) == 1024) {
                ((TrackingService) task.extras).sendExtraCodes(108, 0);
                ((TrackingService) task.extras).started = false;
            }
            // This branch, and the one for 0x2000, checks stateUpdater, settings and handler for
            // null; the other branches dereference them directly.
            if ((flags & 0x80) == 128
                    && ((TrackingService) task.extras).stateUpdater != null && ((TrackingService) task.extras).settings != null) {
                ((TrackingService) task.extras).stateUpdater.setRecording(((TrackingService) task.extras).pendingStop);
                if (((TrackingService) task.extras).handler != null) {
                    ((TrackingService) task.extras).handler.updateRecording();
                }
            }
            if ((flags & 0x2000) == 8192
                    && ((TrackingService) task.extras).stateUpdater != null && ((TrackingService) task.extras).settings != null) {
                ((TrackingService) task.extras).stateUpdater.setRecording(false);
                if (((TrackingService) task.extras).handler != null) {
                    ((TrackingService) task.extras).handler.updateRecording();
                }
            }
            if ((flags & 0x4000) == 16384) {
                // Firmware phases run only when the updater is an F9Configurator or
                // GpsConfigurator. Otherwise the bit is dropped by the reset at the end.
                if (((TrackingService) task.extras).stateUpdater != null) if (((TrackingService) task.extras).stateUpdater instanceof F9Configurator || ((TrackingService) task.extras).stateUpdater instanceof GpsConfigurator) {
                    // The phase value chooses the step. 24 downloads the firmware file when its
                    // name is not empty, 25 downloads the geoid model file, and 22 prepares
                    // flashing; any other phase checks the stored hardware value.
                    int phase = task.getMappedValue(16384);
                    final String path = FileScanner.getDownloadDir(((TrackingService) task.extras).context);
                    if (phase == 24) {
                        FirmwareDownloader downloader = new FirmwareDownloader(((TrackingService) task.extras).context);
                        final String file = ResourceHelper.getFirmwareFile(((TrackingService) task.extras).context);
                        if (!file.equals(""))
                            downloader.download(file, ((TrackingService) task.extras).connection, path);
                    } else if (phase == 25) {
                        FirmwareDownloader downloader = new FirmwareDownloader(((TrackingService) task.extras).context);
                        final String file = GeoidModel.getFileName();
                        downloader.download(file, ((TrackingService) task.extras).connection, path);
                    } else if (phase == 22) {
                        ((TrackingService) task.extras).handler.stop();
                        // The driver's .suf goes on to the receiver's SD card first, as the files of
                        // phases 24 and 25 do (the screen shows its progress); the driver then names
                        // it to flash.
                        FirmwareDownloader downloader = new FirmwareDownloader(((TrackingService) task.extras).context);
                        // The driver's file is downloaded only when the updater is a
                        // MosaicConfigurator, and onFirmwareStart is called only when that
                        // download returns true.
                        if (((TrackingService) task.extras).stateUpdater instanceof MosaicConfigurator
                                && downloader.download(((MosaicConfigurator) ((TrackingService) task.extras).stateUpdater).firmwareFile(), ((TrackingService) task.extras).connection, path))
                            ((TrackingService) task.extras).stateUpdater.onFirmwareStart();
                        ((TrackingService) task.extras).handler.sequencer = new Sequencer();
                        ((TrackingService) task.extras).handler.sequencer.config.timeout = 200;
                        // A new sequencer with a timeout of 200 is stored on the handler, and its
                        // config is started through the shared sequencer.
                        Sequencer.shared.start(((TrackingService) task.extras).handler.sequencer.config);
                    } else {
                        ((TrackingService) task.extras).handler.stop();
                        // The stored hardware value must be set. Zero throws; otherwise a granted
                        // permission check stops the service, and a refused one refreshes the
                        // status.
                        int hw = PreferenceManager.getDefaultSharedPreferences(((TrackingService) task.extras).context).getInt("FIRM_UPDATE_HARDWARE", 0);
                        if (hw != 0) {
                            if (((TrackingService) task.extras).stateUpdater.checkPermission(((TrackingService) task.extras).context, hw))
                                ((TrackingService) task.extras).started = false;
                            else
                                ((TrackingService) task.extras).handler.updateStatus();
                        } else {
                            throw new RuntimeException("Invalid hardware version");
                        }
                    }
                }
            }
            // Bit 0x8000 stops the handler unless the session is active and the GPS config is not
            // both ready and external. In that case the updater returns to the default profile and
            // the status info gets state 6.
            if ((flags & 0x8000) == 32768) {
                if (((TrackingService) task.extras).settings.session.active) {
                    boolean mosaic = ((TrackingService) task.extras).settings.gpsConfig.isReady() && ((TrackingService) task.extras).settings.gpsConfig.externalConfig;
                    if (mosaic) {
                        ((TrackingService) task.extras).handler.stop();
                    } else {
                        ((TrackingService) task.extras).stateUpdater.setLevel(((TrackingService) task.extras).settings.defaultProfile());
                        ((TrackingService) task.extras).statusInfo.setState(6, true);
                    }
                } else ((TrackingService) task.extras).handler.stop();
            }
            // With an active session, the current profile is reapplied; otherwise the accuracy and
            // status views are refreshed.
            if ((flags & 0x80000) == 524288) {
                if (((TrackingService) task.extras).settings.session.active) ((TrackingService) task.extras).stateUpdater.setLevel(((TrackingService) task.extras).settings.currentProfile());
                else {
                    ((TrackingService) task.extras).handler.updateAccuracy();
                    ((TrackingService) task.extras).handler.updateStatus();
                }
                // The NTRIP status info, when present, loses its messages, and its start time and
                // last epoch are set to the same current time.
                if (((TrackingService) task.extras).statusInfo != null) {
                    NtripState ntripState = ((TrackingService) task.extras).statusInfo;
                    ntripState.clearMessages();
                    ntripState.startTime = ntripState.lastEpoch = System.currentTimeMillis();
                }
            }
            if ((flags & 0x10000) == 65536) {
                ((TrackingService) task.extras).stateUpdater.setRecording(true);
                // The base station is created only once and kept across later calls. It is enabled
                // when the configured base mode is above 0.
                if (((TrackingService) task.extras).handler.baseStation == null) {
                    ((TrackingService) task.extras).handler.baseStation = new BaseStation();
                    ((TrackingService) task.extras).handler.baseStation.enabled = ((TrackingService) task.extras).settings.gpsConfig.baseMode > 0;
                }
                // The fix label is the eight characters starting at "HPG" in the probe message.
                // For example, "x HPG 1.32 y" gives "HPG 1.32", and a message without "HPG" gives
                // an empty label.
                String fix = "";
                String message = ((TrackingService) task.extras).receiverReport.probeMessage.text;
                int index = message.indexOf("HPG");
                if (index != -1)
                    fix = message.substring(index, index + 8);
                ((TrackingService) task.extras).surveySession = new SurveySession(((TrackingService) task.extras).context, ((TrackingService) task.extras).settings, fix);
            }
            if ((flags & 0x20000) == 131072) {
                int data = task.getMappedValue(131072);
                // The low three bits choose the action. Traced: 3 sets the name from BTN_SUFFIX; 4
                // to 7 clear the position; 0 to 2 update from the last fix summary, with bit 1 as
                // the last argument.
                if ((data & 0x7) == 3) {
                    ((TrackingService) task.extras).stateUpdater.setName(PreferenceManager.getDefaultSharedPreferences(((TrackingService) task.extras).context).getString("BTN_SUFFIX", ""));
                } else if ((data & 0x4) > 0) {
                    ((TrackingService) task.extras).stateUpdater.clearPosition();
                } else {
                    ((TrackingService) task.extras).stateUpdater.update(((TrackingService) task.extras).receiverReport.lastFix.summary, true, (data & 0x1) > 0);
                }
            }
            if ((flags & 0x40000) == 262144) {
                // Only the low two bits count, and any of them set passes true, for example a
                // value of 4 gives false.
                int data = task.getMappedValue(262144) & 0x3;
                ((TrackingService) task.extras).stateUpdater.update("", false, data > 0);
            }
            if ((flags & 0x400000) == 4194304) {
                // Value 1 resets the saved position and recounts from 0. Any other value counts
                // with 16, and a returned 0 is sent as extra code 130.
                if (task.getMappedValue(4194304) == 1) {
                    ((TrackingService) task.extras).settings.resetPosition();
                    ((TrackingService) task.extras).stateUpdater.getCount(0, true);
                } else {
                    int code = ((TrackingService) task.extras).stateUpdater.getCount(16, false);
                    if (code == 0)
                        ((TrackingService) task.extras).sendExtraCodes(130, code);
                }
            }
            if ((flags & 0x100000) == 1048576) {
                ((TrackingService) task.extras).stateUpdater.getCount(8, ((TrackingService) task.extras).pendingStop);
            }
            // Bit 0x200000 acts only when bit 0 of the startup flags is clear.
            if (((flags & 0x200000) == 2097152) && ((((TrackingService) task.extras).settings.startupFlags) & 0x1) == 0)
                ((TrackingService) task.extras).stateUpdater.getCount(8, false);
            // Bit 2 refreshes the protocol, ports and menus of the state updater.
            if ((flags & 2) > 0) {
                ((TrackingService) task.extras).stateUpdater.refreshProtocol();
                ((TrackingService) task.extras).stateUpdater.refreshPorts();
                ((TrackingService) task.extras).stateUpdater.refreshMenus();
            }
            if ((flags & 0x2000000) > 0) {
                // This value is read through the service's eventLock rather than through the
                // task's own map.
                int data = ((TrackingService) task.extras).eventLock.getMappedValue(33554432);
                boolean nmea = (data & 0x100) > 0;
                // Bit 0x100 only selects nmea or ubx and is removed from the command. For example,
                // 0x104 gives command 4 with "nmea". The byte passed to put also drops it, because
                // only the low eight bits are kept.
                int command = data & ~0x100;
                // The recorder is cleared under its own lock before any command is dispatched.
                synchronized (((TrackingService) task.extras).recorder) {
                    ((TrackingService) task.extras).recorder.clear();
                }
                if (command == 0)
                    ((TrackingService) task.extras).stateUpdater.put((byte) (data & 0xFF), "");
                else if (command == 4)
                    ((TrackingService) task.extras).stateUpdater.put((byte) (data & 0xFF), nmea ? "nmea" : "ubx");
                else if (command == 2 || command == 1) {
                    // Commands 1 and 2 pass the stored SD path, which is empty when the preference
                    // is unset; command 8 loads the recorder's active task instead.
                    String sdPath = PreferenceManager.getDefaultSharedPreferences(((TrackingService) task.extras).context).getString("WORKER_TASK_SD_CMD", "");
                    ((TrackingService) task.extras).stateUpdater.put((byte) (data & 0xFF), sdPath);
                } else if (command == 8)
                    ((TrackingService) task.extras).stateUpdater.load(((TrackingService) task.extras).recorder.activeTask.text, ((TrackingService) task.extras).recorder.activeTask.attachments);
            }
        }
        // Clears the pending bits and the value map, so every bit is handled at most once for each
        // set of values.
        task.reset();
    }

    /**
     * Builder mode: mode is 0, so toString falls back to the default form until build copies this
     * into a mode-1 instance.
     */
    public ConfigUpdateTask(ClipData clip, int source) {
        mode = 0;
        this.clip = clip;
        this.source = source;
    }

    /**
     * Update mode starts with no pending bits, an empty value map and zero flags.
     */
    public ConfigUpdateTask(TrackingService service) {
        mode = 2;
        extras = service;
        source = 0;
        clip = new int[4];
        linkUri = new HashMap<Integer, Integer>();
        flags = 0;
    }

    /**
     * The variant argument is ignored, and this behaves like the single-argument constructor.
     */
    public ConfigUpdateTask(TrackingService service, int variant) {
        this(service);
    }

    @Override
    public final ClipData getClip() {
        return (ClipData) this.clip;
    }

    @Override
    public final int getSource() {
        return this.source;
    }

    @Override
    public final int getFlags() {
        return flags;
    }

    @Override
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public final void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public final void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Goes through the copy constructor, so out-of-range source or flag values throw here rather
     * than when set.
     */
    @Override
    public final ContentInfoCompat build() {
        return new ContentInfoCompat(new ConfigUpdateTask(this));
    }

    @Override
    public final ContentInfo toPlatform() {
        return null;
    }

    /**
     * Flags 4 and 8 cancel each other before the OR. When bit 4 ends up set, the updater gets
     * setFlags(true, true) and all pending bits are dropped. For example, pending 8 plus 4 gives
     * 4, then 0; pending 1 plus 8 stays 9.
     */
    public final void addSourceFlags(int flags) {
        synchronized (this) {
            // flags 4 and 8 exclude each other
            if (flags == 8) source &= ~4;
            else if (flags == 4) source &= ~8;
            source |= flags;
            if (((source & 4) > 0)) {
                ((TrackingService) extras).stateUpdater.setFlags(true, true);
                source = 0;
            }
        }
    }

    public final int getPendingFlags() {
        synchronized (this) {
            return source;
        }
    }

    // Returns the value stored for the flag, or 0 when there is none.
    public final int getMappedValue(int type) {
        // A missing key makes get return null, and unboxing it throws; the catch leaves 0, so
        // absent flags read as 0.
        int value;
        synchronized (this) {
            flags = 0;
            try {
                flags = ((Map<Integer, Integer>) linkUri).get(type);
            } catch (Exception ignored) {}
            value = flags;
        }
        return value;
    }

    /**
     * Takes the same monitor as addSourceFlags, so no bit can be added between clearing the bits
     * and clearing the map.
     */
    public final void reset() {
        synchronized (this) {
            source = 0;
            ((Map<Integer, Integer>) linkUri).clear();
        }
    }

    @Override
    public final String toString() {
        // Only mode 1 gets the descriptive form; modes 0 and 2 use Object's default.
        switch (mode) {
            case 1: {
                // Sources 0 to 5 are shown by name, for example 3 as SOURCE_DRAG_AND_DROP, and
                // other values as numbers. Flags show the name when bit 1 is set. The link Uri
                // appears only as the length of its string.
                StringBuilder sb = new StringBuilder("ContentInfoCompat{clip=").append(((ClipData) clip).getDescription()).append(", source=").append(source != 0 ? (source != 1 ? (source != 2 ? (source != 3 ? (source != 4 ? (source != 5 ? String.valueOf(source) : "SOURCE_PROCESS_TEXT") : "SOURCE_AUTOFILL") : "SOURCE_DRAG_AND_DROP") : "SOURCE_INPUT_METHOD") : "SOURCE_CLIPBOARD") : "SOURCE_APP").append(", flags=").append((flags & 1) != 0 ? "FLAG_CONVERT_TO_PLAIN_TEXT" : String.valueOf(flags)).append(linkUri == null ? "" : ", hasLinkUri(" + ((Uri) linkUri).toString().length() + ")");
                return StringFormatter.join(sb, extras != null ? ", hasExtras" : "", "}");
            }
            default:
                return super.toString();
        }
    }

    /**
     * Makes a checked mode-1 copy: the clip must not be null, the source must lie in 0 to 5, and
     * linkUri and extras must hold a Uri and a Bundle or null.
     */
    public ConfigUpdateTask(ConfigUpdateTask b) {
        mode = 1;
        ClipData clip = (ClipData) b.clip;
        Objects.requireNonNull(clip);
        this.clip = clip;
        int source = b.source;
        if (source < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "%s is out of range of [%d, %d] (too low)",
                    "source", Integer.valueOf(0), Integer.valueOf(5)));
        }
        if (source > 5) {
            throw new IllegalArgumentException(String.format(Locale.US, "%s is out of range of [%d, %d] (too high)",
                    "source", Integer.valueOf(0), Integer.valueOf(5)));
        }
        this.source = source;
        int flags = b.flags;
        // Only bit 1 may be set. For example, 3 masks to 1, which differs from 3, so it throws,
        // while 0 and 1 pass.
        if ((flags & 1) != flags) {
            throw new IllegalArgumentException("Requested flags 0x" + Integer.toHexString(flags) + ", but only 0x"
                    + Integer.toHexString(1) + " are allowed");
        }
        this.flags = flags;
        this.linkUri = (Uri) b.linkUri;
        this.extras = (Bundle) b.extras;
    }
}
