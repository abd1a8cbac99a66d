package app.geo;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.ReceiverReport;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.view.BarGraph;

/**
 * The receiver section of the main screen: Bluetooth link status, update rate, mock output,
 * message counts and buffer bar, versions, power mode and the raw/NMEA log buttons (local and on
 * the receiver's SD card). The five observers (StatusViewObserver kinds 0-4) bind the service's
 * states to it.
 */
public final class StatusPanel {
    // set when the panel must be redrawn once the activity is back in front
    public static boolean pendingRefresh = false;
    // mock-location output switched on in the service
    public static boolean mockEnabled = false;

    public StatusViewObserver controlTask;
    public StatusViewObserver rateTask;
    public StatusViewObserver versionTask;
    public StatusViewObserver deviceInfoTask;
    public StatusViewObserver powerModeTask;
    public boolean firstUpdate;
    public boolean connected;

    public TextView updateRateCaption;
    public TextView updateRateText;
    public TextView powerModeText;
    public TextView swVerText;
    public TextView hwVerText;
    public TextView extInfoText;
    public TextView mockModeText;
    public TextView loggingText;
    public LinearLayout powerModeLayout;
    public LinearLayout msgNumLayout;
    public TextView msgNumText;
    public BarGraph availableBar;
    public TextView devFuncText;
    public LinearLayout btStatusLayout;
    public TextView btStatusText;
    public ImageView btStatusImage;
    public TextView wifiDmpInfoText;
    public TextView monitoringModeText;
    public LinearLayout logSdLayout;
    public TextView rawLogStatText;
    public TextView nmeaLogStatText;
    public TextView rawLogStatSdText;
    public TextView nmeaLogStatSdText;
    public LinearLayout rawLogLayout;
    public ImageView nmeaButton;
    public ImageView nmeaButtonSd;
    public ImageView rawDataImage;
    public ImageView rawDataImageSd;
    public ColorStateList defaultTextColors;

    public final void setConnected(boolean connected) {
        this.connected = connected;
        firstUpdate = true;
        refresh();
    }

    // Shows the log rows only while connected and re-applies the mock row.
    public final void refresh() {
        rawLogLayout.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (!connected) {
            logSdLayout.setVisibility(View.GONE);
        }
        refreshSignal();
    }

    // The mock row is shown only while the service's mock output is on.
    public final void refreshSignal() {
        mockModeText.setVisibility(mockEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    // Blanks the receiver values; a disconnect also returns the log buttons to idle.
    public final void clear(boolean disconnected) {
        updateRateText.setText("");
        msgNumText.setText("");
        loggingText.setText("");
        powerModeText.setText("");
        swVerText.setText("");
        hwVerText.setText("");
        extInfoText.setText("");
        wifiDmpInfoText.setText("");
        availableBar.setValue(0, -1, 0, 0);
        if (disconnected) {
            updateRawLogButtons(false);
            updateRawLogButtons(true);
            updateNmeaLogButtons(false);
            updateNmeaLogButtons(true);
            powerModeLayout.setVisibility(View.GONE);
        }
    }

    // Returns the raw-log button of one target (SD card or local) to its idle "start" look.
    public final void updateRawLogButtons(boolean sd) {
        setIdle(sd ? rawLogStatSdText : rawLogStatText, sd ? rawDataImageSd : rawDataImage);
    }

    public final void updateNmeaLogButtons(boolean sd) {
        setIdle(sd ? nmeaLogStatSdText : nmeaLogStatText, sd ? nmeaButtonSd : nmeaButton);
    }

    private void setIdle(TextView label, ImageView button) {
        label.setTextColor(Color.GRAY);
        button.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Link status by the service's codes: 0 connecting, 3 disconnected, 7-10 configuration steps
     * (10 failed), 12 reconnecting, 15 Bluetooth off, 16 stopping, 102 no response, 205 cancelled,
     * 1000 connected. code2 is the step count shown with the configuration codes.
     */
    public final void setBluetoothStatus(int code1, int code2) {
        String text;
        int icon;
        switch (code1) {
            case 0:
                text = "Connecting...";
                icon = android.R.drawable.presence_away;
                break;
            case 7:
            case 8:
            case 9:
                text = code2 > 0 ? String.format("Configuring receiver (%d)", code2) : "Configuring receiver";
                icon = android.R.drawable.presence_away;
                break;
            case 12:
                text = "Reconnecting...";
                icon = android.R.drawable.presence_away;
                break;
            case 1000:
                text = "Connected";
                icon = android.R.drawable.presence_online;
                break;
            case 10:
                text = "Configuration failed";
                icon = android.R.drawable.presence_busy;
                break;
            case 102:
                text = "No response from receiver";
                icon = android.R.drawable.presence_busy;
                break;
            case 205:
                text = "Configuration cancelled";
                icon = android.R.drawable.presence_busy;
                break;
            case 15:
                text = "Bluetooth is off";
                icon = android.R.drawable.presence_offline;
                break;
            case 16:
                text = "Stopping...";
                icon = android.R.drawable.presence_offline;
                break;
            default:
                text = "Disconnected";
                icon = android.R.drawable.presence_offline;
        }
        btStatusLayout.setVisibility(View.VISIBLE);
        btStatusText.setText(text);
        btStatusImage.setImageResource(icon);
    }

    // Fills the version rows from the receiver state the service holds; "--" without a service.
    public final void showVersion(DrGPSLocationService service) {
        ReceiverReport state = service != null ? DrGPSLocationService.refreshAndGetState() : null;
        if (state == null) {
            swVerText.setText("--");
            hwVerText.setText("--");
            extInfoText.setText("--");
            return;
        }
        versionTask.onChanged(state.probeMessage);
        deviceInfoTask.onChanged(state.deviceInfo);
    }
}
