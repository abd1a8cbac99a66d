package app.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import java.util.List;

import app.activity.FirmwareHost;
import app.geo.FirmwareSelectionListener;
import app.gnss.DeviceInfo;
import app.ui.MultiEventHandler;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;

/**
 * Receiver firmware update from the main screen's menu: asks the service for the firmware phase
 * (flag 0x4000 with the phase; -1 updates the DMP firmware of the stored hardware, with the image
 * picked here first) and shows its progress (FirmwareDownloader.progress through MultiEventHandler
 * kind 14) until it ends or is cancelled.
 */
public final class FirmwareUpdate {
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView statusView;
    // the DMP firmware's choice: the images offered and Update
    public Spinner images;
    public Button updateButton;
    public boolean active;
    public final MultiEventHandler listener = new MultiEventHandler(14, this);

    public final void start(Activity activity, DrGPSLocationService service, int phase) {
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_horiz, null, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        statusView = (TextView) view.findViewById(R.id.txtStatus);
        progressBar.setIndeterminate(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Receiver firmware update");
        builder.setView(view).setCancelable(false);
        builder.setNegativeButton("Close", null);
        dialog = builder.create();
        if (phase == -1) {
            choose(activity, service, (ViewGroup) view);
        }
        dialog.show();
        if (phase != -1) {
            update(activity, phase);
        }
    }

    private void update(Activity activity, int phase) {
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText("Firmware update...");
        // observed while inactive, so the last update's result is not taken for this one's
        if (activity instanceof LifecycleOwner) {
            FirmwareDownloader.progress.observe((LifecycleOwner) activity, listener);
        }
        active = true;
        DrGPSLocationService.sendCommand(16384, phase);
    }

    // The DMP firmware: the images the download server offers for the module's hardware, the
    // version on the receiver, and Update, which FirmwareSelectionListener shows for another image
    // once it has stored the one picked for the update.
    private void choose(Activity activity, DrGPSLocationService service, ViewGroup view) {
        DeviceInfo module = DrGPSLocationService.appState.receiverReport.deviceInfo;
        int hardware = module.type;
        TextView current = new TextView(activity);
        current.setText(module.version);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        images = new Spinner(activity);
        images.setAdapter(adapter);
        updateButton = new Button(activity);
        updateButton.setText("Update");
        updateButton.setVisibility(View.INVISIBLE);
        updateButton.setOnClickListener(button -> {
            images.setEnabled(false);
            updateButton.setVisibility(View.GONE);
            update(activity, -1);
        });
        images.setOnItemSelectedListener(new FirmwareSelectionListener(updateButton, service, adapter, current,
                (FirmwareHost) activity, hardware));
        view.addView(current);
        view.addView(images);
        view.addView(updateButton);
        progressBar.setVisibility(View.GONE);
        statusView.setText("Firmware on the receiver:");
        new Thread(() -> {
            List<String> names = new FirmwareDownloader(activity).list(hardware);
            activity.runOnUiThread(() -> adapter.addAll(names));
        }).start();
    }

    public final void cancel() {
        active = false;
        FirmwareDownloader.progress.removeObserver(listener);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
