/*
 * Shows a modal, non-cancelable progress dialog while a geoid model file is downloaded, and acts
 * as the TaskListener that reports into it. start builds the dialog, then queues one GeoidLoadTask
 * whose URL is the GEOID_URL setting (or its default) followed by GeoidModel's file name and whose
 * target is GeoidModel's file path. It runs that queue on a new thread. The callbacks retitle the
 * dialog per task and move the bar, and on completion or error they dismiss it with a toast.
 */
package app.geo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;
import app.survey.GeoidLoadTask;
import app.survey.GeoidModel;
import app.survey.Task;
import app.survey.TaskListener;
import app.survey.TaskQueue;

public final class DownloadDialog implements TaskListener {
  public AlertDialog dialog;
  public Context context;
  public ProgressBar progressBar = null;
  public DownloadCallback listener = null;

  public final void start(final Context context, final DownloadCallback listener) {
    this.context = context;
    this.listener = listener;

    LayoutInflater inflater = LayoutInflater.from(context);
    View promptsView = inflater.inflate(R.layout.progress_dialog_horiz, null, false);
    android.app.AlertDialog.Builder alertDialogBuilder;

      alertDialogBuilder =
          new android.app.AlertDialog.Builder(context, 0);


    alertDialogBuilder.setTitle("Downloading japan data.\n Please wait...");

    // set dialog view
    alertDialogBuilder.setView(promptsView).setCancelable(false);
    // create alert dialog
    this.progressBar = (ProgressBar) promptsView.findViewById(R.id.progressBar2);
    dialog = alertDialogBuilder.create();

    // show it
    dialog.show();

    TaskQueue taskQueue = new TaskQueue();
    taskQueue.addTask(
        // The server's folder of geoid models is the setting GEOID_URL.
        new GeoidLoadTask(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("GEOID_URL", "https://downloads.example/gps/geoid/").concat(GeoidModel.getFileName()),
            GeoidModel.getFilePath(context), this),
            "Geoid data");

    // Assigned before the thread starts, so the queue already has this listener when it begins
    // running.
    taskQueue.callback = this;
    new Thread(taskQueue).start();
  }

  @Override
  public final void onTaskStart(Task task, String title) {
    dialog.setTitle("Downloading " + title + ".\n Please wait...");
  }

  /**
   * The listener is cast to the MainActivity whose coordinate labels are refreshed once the
   * download has completed.
   */
  @Override
  public final void onComplete() {
    try {
      if (listener != null) {
        MainActivity activity = (MainActivity) listener;
        activity.statusViews.updateCoordinateLabels(activity);
      }
      dialog.dismiss();
      Toast.makeText(context, "Loading data(s) success", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
    }
  }

  /**
   * Lengths are scaled to thousands so byte counts fit the bar's int range; for example, 5,000,000
   * bytes total and 2,500,000 read give max 5000 and progress 2500.
   */
  @Override
  public final void onProgress(long pos, long totalLength) {
    if (this.progressBar != null) {
      progressBar.setMax((int) (totalLength / 1000));
      progressBar.setProgress((int) (pos / 1000));
    }
  }

  @Override
  public final void onError(String message) {
    try {
      dialog.dismiss();
      Toast.makeText(context, "Loading data error !!!" + "\n" + message, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
    }
  }
}
