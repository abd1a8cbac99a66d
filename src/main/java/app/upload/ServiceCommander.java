package app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.garmerix.drgps.R;

/**
 * Progress of a file sent by the service to the receiver's SD card (geoid, semi-dynamic
 * parameters, GNSS firmware): a progress dialog that the service's results advance
 * (MultiEventHandler kind 13) until the transfer ends or the link is lost.
 */
public final class ServiceCommander {
    public final int kind;
    public boolean running;
    public View progressBar;
    public View statusView;
    public AlertDialog dialog;

    public ServiceCommander(int kind) {
        this.kind = kind;
    }

    public final void upload(Activity activity, String path) {
        reset();
        if (path == null || !new File(path).isFile()) {
            Toast.makeText(activity, "File not found: " + path, Toast.LENGTH_LONG).show();
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_horiz, null, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        statusView = (TextView) view.findViewById(R.id.txtStatus);
        ((TextView) statusView).setText(new File(path).getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("File upload to receiver");
        builder.setView(view).setCancelable(false);
        builder.setNegativeButton("Close", null);
        dialog = builder.create();
        dialog.show();
        running = true;
    }

    /** Ends the progress display; later results are ignored. */
    public final void reset() {
        running = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public final void cancel() {
        reset();
    }
}
