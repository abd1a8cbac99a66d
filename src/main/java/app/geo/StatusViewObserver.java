package app.geo;

import android.view.View;

import androidx.lifecycle.Observer;

import app.gnss.DeviceInfo;
import app.gnss.PowerModeMessage;
import app.gnss.ProbeMessage;
import app.status.ControlFlags;
import app.status.RateStatus;
import app.util.StringFormatter;

/**
 * One observer per panel section. kind fixes the payload type: 0 ControlFlags, 1 RateStatus, 2
 * ProbeMessage, 3 DeviceInfo, any other PowerModeMessage. A mismatched payload throws
 * ClassCastException.
 */
public final class StatusViewObserver implements Observer {

    public final StatusPanel view;
    public final int kind;

    public StatusViewObserver(StatusPanel view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onChanged(Object status) {
        boolean playSelectionAvailable;
        boolean recordEnabled = false;
        String indicatorText = "";

        StatusPanel statusView1 = this.view;
        switch (this.kind) {
            case 0:
                ControlFlags flags = (ControlFlags) status;
                statusView1.logSdLayout.setVisibility(flags.enabled ? View.VISIBLE : View.GONE);

                if (flags.streaming) {
                    // Every label in this panel uses the first colour constant for active and the
                    // second for inactive.
                    statusView1.rawLogStatText.setTextColor(-16711936);
                } else {
                    statusView1.rawLogStatText.setTextColor(-7829368);
                }
                // While playing, the button needs both stopAllowed and controlsEnabled. When not
                // playing, the check below replaces this with controlsEnabled alone.
                if (!flags.paused && flags.connected) {
                    playSelectionAvailable = true;
                } else {
                    playSelectionAvailable = false;
                }
                if (!flags.streaming) {
                    playSelectionAvailable = flags.connected;
                }

                statusView1.rawDataImage.setEnabled(playSelectionAvailable);
                statusView1.rawDataImage.setImageResource(flags.streaming ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                // Alpha 125 dims a disabled button; 255 is fully opaque.
                statusView1.rawDataImage.setImageAlpha(playSelectionAvailable ? 255 : 125);

                if (flags.recording) {
                    statusView1.nmeaLogStatText.setTextColor(-16711936);
                } else {
                    statusView1.nmeaLogStatText.setTextColor(-7829368);
                }
                // Same rule as play: while recording, recordStopBlocked must be false; otherwise
                // controlsEnabled alone decides.
                if (!flags.logging && flags.connected) {
                    recordEnabled = true;
                }
                if (!flags.recording) {
                    recordEnabled = flags.connected;
                }
                statusView1.nmeaButton.setImageResource(flags.recording ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusView1.nmeaButton.setEnabled(recordEnabled);
                statusView1.nmeaButton.setImageAlpha(recordEnabled ? 255 : 125);

                if (flags.outputEnabled) {
                    statusView1.rawLogStatSdText.setTextColor(-16711936);
                } else {
                    statusView1.rawLogStatSdText.setTextColor(-7829368);
                }
                // The RTK and NMEA buttons are always enabled and opaque.
                statusView1.rawDataImageSd.setEnabled(true);
                statusView1.rawDataImageSd.setImageResource(flags.outputEnabled ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusView1.rawDataImageSd.setImageAlpha(255);

                if (flags.roverEnabled) {
                    statusView1.nmeaLogStatSdText.setTextColor(-16711936);
                } else {
                    statusView1.nmeaLogStatSdText.setTextColor(-7829368);
                }

                statusView1.nmeaButtonSd.setImageResource(flags.roverEnabled ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusView1.nmeaButtonSd.setEnabled(true);
                statusView1.nmeaButtonSd.setImageAlpha(255);

                statusView1.loggingText.setTextColor(-16711936);
                // Letters are added in a fixed order, e.g. RTK, NMEA and mode 1 give "R N C ".
                // Modes 2 and 3 both add "G "; other modes add nothing.
                if (flags.outputEnabled) {
                    indicatorText = "R ";
                }

                if (flags.roverEnabled) {
                    indicatorText = indicatorText + "N ";
                }

                if (flags.level == 1) {
                    indicatorText = StringFormatter.join(indicatorText, "C ");
                }

                if (flags.level == 2) {
                    indicatorText = StringFormatter.join(indicatorText, "G ");
                }

                if (flags.level == 3) {
                    indicatorText = StringFormatter.join(indicatorText, "G ");
                }

                statusView1.loggingText.setText(indicatorText);
                break;
            case 1:
                RateStatus values = (RateStatus) status;
                statusView1.msgNumLayout.setVisibility(View.VISIBLE);
                float frequency = values.rate;
                // Rates above 0.7 are truncated to whole hertz, e.g. 1.9 shows "1Hz". Lower rates
                // keep one decimal, e.g. "0.5Hz".
                if (frequency > 0.7F) {
                    statusView1.updateRateText.setText(String.format("%dHz", (int) frequency));
                } else {
                    statusView1.updateRateText.setText(String.format("%.1fHz", frequency));
                }

                statusView1.mockModeText.setText("Mock");
                if (values.mockActive) {
                    statusView1.mockModeText.setTextColor(-16711936);
                } else {
                    statusView1.mockModeText.setTextColor(-7829368);
                }

                // With totalCount 0 the previous text stays, so there is no division by zero. For
                // example, 45 of 50 shows "45/50 (90.0%)".
                if (values.totalCount > 0) {
                    statusView1.msgNumText.setText(String.format("%d/%d (%.1f%%)", values.fixCount, values.totalCount, values.fixCount * 100.0 / values.totalCount));
                }

                // average of the histogram values picks the bar colour
                int histogram = 0;
                for (int count = 0; count < values.samples.length; count++) {
                    histogram += values.samples[count];
                }

                // Integer average: an empty histogram throws ArithmeticException. The thresholds
                // are below 512, below 1024, otherwise the third colour.
                histogram /= values.samples.length;
                if (histogram < 512) {
                    statusView1.availableBar.setBarColor(-16711936, 0, 0, 0);
                } else if (histogram < 1024) {
                    statusView1.availableBar.setBarColor(-256, 0, 0, 0);
                } else {
                    statusView1.availableBar.setBarColor(-65536, 0, 0, 0);
                }

                statusView1.availableBar.setValue(histogram, -1, 0, 0);
                statusView1.mockModeText.setText("Mock");
                if (values.mockActive) {
                    statusView1.mockModeText.setTextColor(-16711936);
                } else {
                    statusView1.mockModeText.setTextColor(-7829368);
                }

                // mockEnabled is static and shared by every panel instance.
                if (StatusPanel.mockEnabled != values.mockFlag) {
                    StatusPanel.mockEnabled = values.mockFlag;
                }

                statusView1.refreshSignal();
                break;
            case 2:
                ProbeMessage message = (ProbeMessage) status;
                statusView1.swVerText.setText(message.version);
                statusView1.hwVerText.setText(message.hardware);
                statusView1.extInfoText.setText(message.extVersion);
                break;
            case 3:
                DeviceInfo info = (DeviceInfo) status;
                if (info.type == 0) {
                    statusView1.wifiDmpInfoText.setText("None");
                } else {
                    String result = "";
                    String apMac = "";
                    String staMac = "";
                    // A zero first prefix byte leaves both MAC lines empty.
                    if (info.macPrefix[0] != 0) {
                        // Casting to byte makes %02X print the unsigned two-digit byte, e.g. 0xAB
                        // shows "AB".
                        result = String.format("%02X:%02X:%02X:", (byte) info.macPrefix[0],
                                (byte) info.macPrefix[1], (byte) info.macPrefix[2]);
                        apMac = String.format("%02X:%02X:%02X", (byte) info.apMacSuffix[0],
                                (byte) info.apMacSuffix[1], (byte) info.apMacSuffix[2]);
                        staMac = String.format("%02X:%02X:%02X", (byte) info.staMacSuffix[0],
                                (byte) info.staMacSuffix[1], (byte) info.staMacSuffix[2]);
                    }

                    // The prefix is joined to each suffix, e.g. "AA:BB:CC:" + "11:22:33".
                    statusView1.wifiDmpInfoText.setText(String.format("Hardware type:%d\nFirmware:%s%s\nAP Mac:%s\nSTA Mac:%s", info.type, info.version, info.bleFlag == 1 ? " BLE" : "", StringFormatter.join(result, apMac), StringFormatter.join(result, staMac)));
                }
                break;
            default:
                PowerModeMessage interval = (PowerModeMessage) status;
                // Code -1 leaves the interval layout and text as they were.
                if (interval.powerSetup != -1) {
                    statusView1.powerModeLayout.setVisibility(View.VISIBLE);
                    switch (interval.powerSetup) {
                        case 0:
                            statusView1.powerModeText.setText("Full power");
                            return;
                        case 1:
                            statusView1.powerModeText.setText("Balanced");
                            return;
                        case 2:
                            statusView1.powerModeText.setText(String.format("Interval %ds", interval.period));
                            return;
                        case 3:
                            statusView1.powerModeText.setText("1Hz");
                            return;
                        case 4:
                            statusView1.powerModeText.setText("2Hz");
                            return;
                        case 5:
                            statusView1.powerModeText.setText("4Hz");
                            return;
                        default:
                            statusView1.powerModeText.setText("-");
                    }
                }
        }

    }
}
