/*
 * Routes a dialog button press to one of several actions chosen by kind, with target as the object
 * acted on and data as the extra value that each branch casts to its own type. Kind 0 runs a
 * Runnable. Kinds 1 and 2 act through the main activity's location service. Kind 3 removes
 * selected waypoints, kind 4 hands a command string to the worker, and every other kind updates an
 * image list preference. Branches cast target and data without checking them, so the constructor
 * arguments must match the kind.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.EditText;

import app.upload.FileUpload;
import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.WayPointEditActivity;
import jp.garmerix.library.pref.ImageList.ImageListPreference;
import app.worker.WorkerFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 4 goes to the preference branch.
     */
    public final int kind;
    public final Object target;
    public final Object data;

    /**
     * The parameter order is target, kind, data, which differs from the field order.
     */
    public DialogClickListener(Object target, int kind, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    /**
     * which is read only by the default branch, where it is the index of the tapped list item.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                Runnable runnable = (Runnable) data;
                // A null Runnable makes the press do nothing.
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                // Without a bound location service, the suffix is neither stored nor sent.
                if (mainActivity.locationService != null) {
                    String suffix = ((EditText) data).getText().toString();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("BTN_SUFFIX", suffix);
                    // commit writes synchronously, so BTN_SUFFIX is already stored when the
                    // command below is sent.
                    editor.commit();
                    DrGPSLocationService service = mainActivity.locationService;
                    service.getClass();
                    DrGPSLocationService.sendCommand(131072, 3);
                    return;
                }
                return;
            case 2:
                MainActivity activity = (MainActivity) target;
                if (activity.locationService != null) {
                    DrGPSLocationService.sendCommand(16384, 22);
                    // The uploader is created on first use and kept on the activity for later
                    // presses.
                    if (activity.fileUploader == null) {
                        activity.fileUploader = new FileUpload(2);
                    }
                    activity.fileUploader.upload(activity, (String) data);
                    return;
                }
                return;
            case 3:
                WayPointEditActivity wayPointEditActivity = (WayPointEditActivity) target;
                // Walks backward so that each removal shifts only indices already visited; a
                // forward loop would skip the item after each removed one.
                for (int i = wayPointEditActivity.waypoints.size() - 1; i >= 0; i--) {
                    if (wayPointEditActivity.waypoints.get(i).isSelected()) {
                        wayPointEditActivity.waypoints.remove(i);
                    }
                }
                // modified is set and the adapter refreshed even when no waypoint was selected.
                wayPointEditActivity.modified = true;
                wayPointEditActivity.waypointAdapter.notifyDataSetChanged();
                ((ActionMode) data).finish();
                return;
            case 4:
                WorkerFragment workerFragment = (WorkerFragment) target;
                SharedPreferences workerPrefs = androidx.preference.PreferenceManager
                        .getDefaultSharedPreferences(workerFragment.getActivity());
                SharedPreferences.Editor workerEditor = workerPrefs.edit();
                workerEditor.putString("WORKER_TASK_SD_CMD", (String) data);
                workerEditor.commit();
                // state is reset before the pause, the service command and the worker stop.
                workerFragment.state = 0;
                try {
                    // Pauses 100 ms before the command; an interrupt only ends the wait early.
                    Thread.sleep(100L);
                } catch (Exception unused) {
                }
                workerFragment.activity.service.getClass();
                DrGPSLocationService.sendCommand(33554432, 2);
                WorkerFragment.stopWorker();
                return;
            default:
                ImageListPreference imageListPreference = (ImageListPreference) target;
                // Only a changed index updates selectedIndex and the summary. For example, which 2
                // sets the summary to entries[2]. The positive-button call and dismiss run in both
                // cases.
                if (imageListPreference.selectedIndex != which) {
                    imageListPreference.selectedIndex = which;
                    imageListPreference.setSummary(imageListPreference.getEntries()[which]);
                }
                ((androidx.preference.PreferenceDialogFragmentCompat) data).onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                // Dismisses only after the dialog fragment has been told of a positive click.
                dialogInterface.dismiss();
                return;
        }
    }
}
