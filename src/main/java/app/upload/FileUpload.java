package app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import java.io.File;

import app.firmware.FirmwareDownloader;
import app.ui.MultiEventHandler;
import jp.garmerix.drgps.R;

/**
 * Progress of a file sent by the service to the receiver's SD card (geoid, semi-dynamic
 * parameters, GNSS firmware): a progress dialog that the service's results advance
 * (FirmwareDownloader.uploadProgress through MultiEventHandler kind 13) until the transfer ends,
 * its Close cancels it or the link is lost.
 */
public final class FileUpload {
    public final int kind;
    public boolean running;
    public ProgressBar progressBar;
    public TextView statusView;
    public AlertDialog dialog;
    public final MultiEventHandler listener = new MultiEventHandler(13, this);

    public FileUpload(int kind) {
        this.kind = kind;
    }

    public final void upload(Activity activity, String path) {
        reset();
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_horiz, null, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        statusView = (TextView) view.findViewById(R.id.txtStatus);
        statusView.setText(new File(path).getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("File upload to receiver");
        builder.setView(view).setCancelable(false);
        builder.setNegativeButton("Close", (d, which) -> cancel());
        dialog = builder.create();
        dialog.show();
        // observed while not running, so the last transfer's result is not taken for this one's
        if (activity instanceof LifecycleOwner) {
            FirmwareDownloader.uploadProgress.observe((LifecycleOwner) activity, listener);
        }
        running = true;
    }

    /** Ends the progress display; later results are ignored. */
    public final void reset() {
        running = false;
        FirmwareDownloader.uploadProgress.removeObserver(listener);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public final void cancel() {
        FirmwareDownloader.uploadCancelled = running;
        reset();
    }
}
