/*
 * Pushes status payloads into the views of a StatusPanel, one observer per section. The
 * ControlFlags branch sets the colours, icons and enabled states of the four log buttons and
 * builds the short indicator text. The RateStatus branch shows the update rate, the fix ratio and
 * a coloured average bar, then asks the panel to refresh its signal view. The other branches write
 * version strings, a device description and the power mode label. Views a payload does not touch
 * keep their previous content.
 */
package app.geo;

import android.graphics.Color;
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

    public final StatusPanel panel;
    public final int kind;

    public StatusViewObserver(StatusPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onChanged(Object status) {
        boolean playSelectionAvailable;
        // recordEnabled must start false because the checks below only set it true or copy
        // connected; playSelectionAvailable is assigned on both paths.
        boolean recordEnabled = false;
        String indicatorText = "";

        switch (this.kind) {
            case 0:
                ControlFlags flags = (ControlFlags) status;
                // The SD row is shown only while flags.enabled is set.
                panel.logSdLayout.setVisibility(flags.enabled ? View.VISIBLE : View.GONE);

                if (flags.streaming) {
                    panel.rawLogStatText.setTextColor(Color.GREEN);
                } else {
                    panel.rawLogStatText.setTextColor(Color.GRAY);
                }
                // While playing, the button needs both unpaused and connected. When not
                // playing, the check below replaces this with connected alone.
                if (!flags.paused && flags.connected) {
                    playSelectionAvailable = true;
                } else {
                    playSelectionAvailable = false;
                }
                // Example: streaming with paused set leaves the button disabled even when
                // connected. Not streaming and connected enables it, whatever paused holds.
                if (!flags.streaming) {
                    playSelectionAvailable = flags.connected;
                }

                panel.rawDataImage.setEnabled(playSelectionAvailable);
                panel.rawDataImage.setImageResource(flags.streaming ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                // Alpha 125 dims a disabled button; 255 draws it fully opaque.
                panel.rawDataImage.setImageAlpha(playSelectionAvailable ? 255 : 125);

                if (flags.recording) {
                    panel.nmeaLogStatText.setTextColor(Color.GREEN);
                } else {
                    panel.nmeaLogStatText.setTextColor(Color.GRAY);
                }
                // Same rule as play: while recording, logging must be false; otherwise
                // connected alone decides.
                if (!flags.logging && flags.connected) {
                    recordEnabled = true;
                }
                // Example: recording with logging set disables the button; when not recording, it
                // follows connected.
                if (!flags.recording) {
                    recordEnabled = flags.connected;
                }
                panel.nmeaButton.setImageResource(flags.recording ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                panel.nmeaButton.setEnabled(recordEnabled);
                panel.nmeaButton.setImageAlpha(recordEnabled ? 255 : 125);

                if (flags.outputEnabled) {
                    panel.rawLogStatSdText.setTextColor(Color.GREEN);
                } else {
                    panel.rawLogStatSdText.setTextColor(Color.GRAY);
                }
                // The two SD buttons are always enabled and opaque; only their icon and label
                // colour follow the flags.
                panel.rawDataImageSd.setEnabled(true);
                panel.rawDataImageSd.setImageResource(flags.outputEnabled ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                panel.rawDataImageSd.setImageAlpha(255);

                if (flags.roverEnabled) {
                    panel.nmeaLogStatSdText.setTextColor(Color.GREEN);
                } else {
                    panel.nmeaLogStatSdText.setTextColor(Color.GRAY);
                }

                panel.nmeaButtonSd.setImageResource(flags.roverEnabled ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                panel.nmeaButtonSd.setEnabled(true);
                panel.nmeaButtonSd.setImageAlpha(255);

                // The label is always green. Its text starts empty, gains "R " for outputEnabled
                // and "N " for roverEnabled, then is joined with "C " for level 1 or "G " for
                // levels 2 and 3. Only one level check can match, so at most one of C or G is
                // added.
                panel.loggingText.setTextColor(Color.GREEN);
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

                panel.loggingText.setText(indicatorText);
                break;
            case 1:
                RateStatus values = (RateStatus) status;
                panel.msgNumLayout.setVisibility(View.VISIBLE);
                float frequency = values.rate;
                // Rates above 0.7 are shown truncated to whole hertz, e.g. 10.0 gives "10Hz".
                // Lower rates keep one decimal, e.g. 0.5 gives "0.5Hz".
                if (frequency > 0.7F) {
                    panel.updateRateText.setText(String.format("%dHz", (int) frequency));
                } else {
                    panel.updateRateText.setText(String.format("%.1fHz", frequency));
                }

                panel.mockModeText.setText("Mock");
                if (values.mockActive) {
                    panel.mockModeText.setTextColor(Color.GREEN);
                } else {
                    panel.mockModeText.setTextColor(Color.GRAY);
                }

                // The guard avoids dividing by zero; with no messages the count text keeps its
                // previous value. Example: 45 of 50 shows "45/50 (90.0%)".
                if (values.totalCount > 0) {
                    panel.msgNumText.setText(String.format("%d/%d (%.1f%%)", values.fixCount, values.totalCount, values.fixCount * 100.0 / values.totalCount));
                }

                // average of the histogram values picks the bar colour
                int histogram = 0;
                for (int count = 0; count < values.samples.length; count++) {
                    histogram += values.samples[count];
                }

                // Integer division truncates the average, e.g. samples 400 and 701 give 550, which
                // falls in the yellow band (512 to 1023). Below 512 is green and 1024 or more is
                // red.
                histogram /= values.samples.length;
                if (histogram < 512) {
                    panel.availableBar.setBarColor(Color.GREEN, 0, 0, 0);
                } else if (histogram < 1024) {
                    panel.availableBar.setBarColor(Color.YELLOW, 0, 0, 0);
                } else {
                    panel.availableBar.setBarColor(Color.RED, 0, 0, 0);
                }

                panel.availableBar.setValue(histogram, -1, 0, 0);
                panel.mockModeText.setText("Mock");
                if (values.mockActive) {
                    panel.mockModeText.setTextColor(Color.GREEN);
                } else {
                    panel.mockModeText.setTextColor(Color.GRAY);
                }

                // mockEnabled is a static field on StatusPanel, so the payload's flag is shared by
                // every panel; it is written only when it differs.
                if (StatusPanel.mockEnabled != values.mockFlag) {
                    StatusPanel.mockEnabled = values.mockFlag;
                }

                // Called after the static flag and all rate views are updated.
                panel.refreshSignal();
                break;
            case 2:
                ProbeMessage message = (ProbeMessage) status;
                panel.swVerText.setText(message.version);
                panel.hwVerText.setText(message.hardware);
                panel.extInfoText.setText(message.extVersion);
                break;
            case 3:
                DeviceInfo info = (DeviceInfo) status;
                if (info.type == 0) {
                    panel.wifiDmpInfoText.setText("None");
                } else {
                    String result = "";
                    String apMac = "";
                    String staMac = "";
                    // When the first prefix byte is zero, all three MAC strings stay empty, so
                    // both address lines are joined from empty parts.
                    if (info.macPrefix[0] != 0) {
                        // Casting to byte and printing with %02X gives two hex digits per value;
                        // Formatter adds 256 to negative bytes, so a stored -1 prints as "FF".
                        result = String.format("%02X:%02X:%02X:", (byte) info.macPrefix[0],
                                (byte) info.macPrefix[1], (byte) info.macPrefix[2]);
                        apMac = String.format("%02X:%02X:%02X", (byte) info.apMacSuffix[0],
                                (byte) info.apMacSuffix[1], (byte) info.apMacSuffix[2]);
                        staMac = String.format("%02X:%02X:%02X", (byte) info.staMacSuffix[0],
                                (byte) info.staMacSuffix[1], (byte) info.staMacSuffix[2]);
                    }

                    // Example: type 2, version "1.0" and bleFlag 1 give "Hardware type:2", then
                    // "Firmware:1.0 BLE", then the two joined address lines.
                    panel.wifiDmpInfoText.setText(String.format("Hardware type:%d\nFirmware:%s%s\nAP Mac:%s\nSTA Mac:%s", info.type, info.version, info.bleFlag == 1 ? " BLE" : "", StringFormatter.join(result, apMac), StringFormatter.join(result, staMac)));
                }
                break;
            default:
                PowerModeMessage powerMode = (PowerModeMessage) status;
                // powerSetup -1 leaves the powerMode layout and text as they were.
                if (powerMode.powerSetup != -1) {
                    panel.powerModeLayout.setVisibility(View.VISIBLE);
                    // Modes 0 to 5 map to fixed labels, and mode 2 shows its period in seconds,
                    // e.g. 30 gives "Interval 30s". Any other value shows "-". Each case returns
                    // because nothing follows the switch.
                    switch (powerMode.powerSetup) {
                        case 0:
                            panel.powerModeText.setText("Full power");
                            return;
                        case 1:
                            panel.powerModeText.setText("Balanced");
                            return;
                        case 2:
                            panel.powerModeText.setText(String.format("Interval %ds", powerMode.period));
                            return;
                        case 3:
                            panel.powerModeText.setText("1Hz");
                            return;
                        case 4:
                            panel.powerModeText.setText("2Hz");
                            return;
                        case 5:
                            panel.powerModeText.setText("4Hz");
                            return;
                        default:
                            panel.powerModeText.setText("-");
                    }
                }
        }

    }
}
