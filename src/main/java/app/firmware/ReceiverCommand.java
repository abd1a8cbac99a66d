package app.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import app.ui.MultiEventHandler;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;

/**
 * Receiver firmware update from the main screen's menu: asks the service for the firmware phase
 * (flag 0x4000 with the phase; -1 updates the DMP firmware of the stored hardware) and shows its
 * progress (FirmwareDownloader.progress through MultiEventHandler kind 14) until it ends or is
 * cancelled.
 */
public final class ReceiverCommand {
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView statusView;
    public boolean active;
    public final MultiEventHandler listener = new MultiEventHandler(14, this);

    public final void start(Activity activity, DrGPSLocationService service, int phase) {
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_horiz, null, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        statusView = (TextView) view.findViewById(R.id.txtStatus);
        progressBar.setIndeterminate(true);
        statusView.setText("Firmware update...");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Receiver firmware update");
        builder.setView(view).setCancelable(false);
        builder.setNegativeButton("Close", null);
        dialog = builder.create();
        dialog.show();
        // observed while inactive, so the last update's result is not taken for this one's
        if (activity instanceof LifecycleOwner) {
            FirmwareDownloader.progress.observe((LifecycleOwner) activity, listener);
        }
        active = true;
        DrGPSLocationService.sendCommand(16384, phase);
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
