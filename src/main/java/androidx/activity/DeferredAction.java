/*
 * Collects many small UI and service callbacks into one Runnable, so a single class can be posted
 * to handlers, views or threads. The int given at construction picks the branch of run. Most
 * branches cast target and then work on its fields, views or listeners: restoring a list after
 * loading, counting down a dialog, stopping a tone, binding a service or ending a scan. Kinds 15
 * and 14 work as a pair: the loading step posts a new instance of kind 14 that wraps itself, so
 * the view updates run on the activity's handler.
 */
package androidx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.customview.widget.ViewDragHelper;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.datepicker.BleScanner;

import m1.SdCommandSender;

import app.audio.ActionHandler;

import control.ServiceController;

import filelist.FileListReader;
import data.FileListFragment;
import app.worker.WorkerFragment;

import app.geo.NearestPointFinder;
import app.geo.PositionTimerTask;
import app.geo.NtripPanel;
import app.geo.SensorDisplayObserver;
import app.geo.TimedDialog;
import app.geo.WayPointDialog;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.PrefListActivity;
import jp.garmerix.drgps.SDFileActivity;
import jp.garmerix.drgps.SemiDynaParaListActivity;
import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;

import app.files.FileEntry;

import receiver.ReceiverHolder;

import app.ui2.DelayedTask;
import app.ui2.ServiceEventHandler;
import app.ui2.TaskTimer;

import store.StoreHolder;

import app.survey.GeoidLoadTask;
import app.survey.TaskQueue;

import app.ui.MultiEventHandler;

/**
 * Runs one of several unrelated deferred actions, picked by kind, against the object held in
 * target; each case casts target to the type it expects, so the kind and the object must always be
 * paired to match.
 */
public final class DeferredAction implements Runnable {
    /**
     * Selects the branch of run. Values 0 to 28 have their own case, and any other value falls to
     * the default branch.
     */
    public final int kind;
    /**
     * The object the chosen branch casts and acts on. A mismatch with kind shows up as a
     * ClassCastException only when run executes. Kinds 4, 6, 7, 8 and 13 never read it.
     */
    public final Object target;

    /**
     * Stores both values without checking them, so a wrong pairing is found only when run is
     * called.
     */
    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every branch returns or throws, so no case falls through into the next one.
        switch (this.kind) {
            case 0:
                // Failures caused by state loss or a detached host are ignored
                try {
                    ((Activity) target).finishAfterTransition();
                    return;
                } catch (IllegalStateException e) {
                    String message = e.getMessage();
                    // Matching is by exact message text, so an IllegalStateException with any
                    // other wording is rethrown unchanged.
                    if (TextUtils.equals(message, "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e) {
                    String message = e.getMessage();
                    // The same exact-text rule applies to the NullPointerException raised when the
                    // host has no handler.
                    if (TextUtils.equals(message, "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e;
                }
            case 1:
                Drawable spinnerDrawable = (Drawable) target;
                // Skips any running state-change animation so the drawable shows its current state
                // at once, then asks its callback to redraw.
                spinnerDrawable.jumpToCurrentState();
                spinnerDrawable.invalidateSelf();
                return;
            case 2:
                ListView dropDownView = (ListView) target;
                // Makes the list re-query its drawable state, so selectors match its current
                // pressed, focused or selected flags.
                dropDownView.refreshDrawableState();
                return;
            case 3:
                ((Toolbar) target).showOverflowMenu();
                return;
            case 4:
                // A library-internal step (AutoScrollHelper's scroll animation) that nothing in the app
                // posts; the library offers no public call for it, so there is nothing to run.
                return;
            case 5:
                ((ViewDragHelper) target).abort();
                return;
            case 6:
                // A library-internal step (LiveData's posted-value dispatch) that nothing in the app
                // posts; the library offers no public call for it, so there is nothing to run.
                return;
            case 7:
                // A library-internal step (ViewPager's end-of-scroll populate) that nothing in the app
                // posts; the library offers no public call for it, so there is nothing to run.
                return;
            case 8:
                // A library-internal step (BottomSheetBehavior's settle step) that nothing in the app
                // posts; the library offers no public call for it, so there is nothing to run.
                return;
            case 9:
                // target must contain a view with the material end-icon id. performClick runs that
                // icon's click listener as if it were tapped, and the drawables then skip their
                // pressed-state animation.
                View endIcon = ((View) target).findViewById(com.google.android.material.R.id.text_input_end_icon);
                endIcon.performClick();
                endIcon.jumpDrawablesToCurrentState();
                return;
            case 10:
                ServiceController controller = (ServiceController) target;
                String.format("%s startId = %d", "Stop by ServiceModule", controller.startId);
                controller.service.shutdown();
                return;
            case 11:
                ((DelayedTask) target).activity.addingPoint = false;
                return;
            case 12:
                try {
                    ((ServiceEventHandler) target).activity.startActivityForResult(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"), 100);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 13:
                // Ends the whole process at once with status 0; the return after it is never
                // reached.
                System.exit(0);
                return;
            case 14:
                // Here target is the DeferredAction posted by case 15, whose own target is the
                // activity.
                PrefListActivity prefListActivity = (PrefListActivity) ((DeferredAction) target).target;
                // Unchecks every entry the reload produced before the list is shown again.
                for (int i = 0; i < prefListActivity.entryList.size(); i++) {
                    FileEntry fileEntry = prefListActivity.entryList.get(i);
                    fileEntry.checked = false;
                }
                // Swaps the loading indicator for the list, then notifies the adapter so rows
                // redraw with the cleared check marks.
                prefListActivity.loadingView.setVisibility(View.GONE);
                prefListActivity.listView.setVisibility(View.VISIBLE);
                prefListActivity.adapter.notifyDataSetChanged();
                return;
            case 15:
                PrefListActivity listActivity = (PrefListActivity) target;
                try {
                    // Cleared first so that no entries from the previous load remain.
                    listActivity.entryList.clear();
                    listActivity.loadList();
                    // Posting through the activity's handler places the view updates on that
                    // handler's looper, so this loading kind itself may run on a background
                    // thread.
                    listActivity.handler.post(new DeferredAction(14, this));
                    return;
                } catch (Exception ignored) {
                    // The views are shown again, with what was read, when reading fails too.
                    listActivity.handler.post(new DeferredAction(14, this));
                    return;
                }
            case 16:
                ((SemiDynaParaListActivity) target).listAdapter.busy = false;
                return;
            case 17:
                ((GeoidLoadTask) target).listener.onComplete();
                return;
            case 18:
                TaskQueue taskQueue = (TaskQueue) target;
                // A cancelled queue finishes without notifying its listener, so onComplete fires
                // only for queues not cancelled by the time this runs.
                if (!taskQueue.cancelled) {
                    taskQueue.listener.onComplete();
                    return;
                }
                return;
            case 19:
                ((DrGPSLocationService) target).getClass();
                // sendCommand is static, so the target instance is only dereferenced through
                // getClass, which throws NullPointerException if it is null.
                DrGPSLocationService.sendCommand(512, 1);
                return;
            case 20:
                RecieverDiagnosticActivity recieverDiagnosticActivity = ((ReceiverHolder) target).activity;
                // The flag is set before bindService, so a second run does not bind again even if
                // the first bind has not connected yet. BIND_AUTO_CREATE starts the service if it
                // is not running.
                if (!recieverDiagnosticActivity.serviceBound) {
                    recieverDiagnosticActivity.serviceBound = true;
                    Intent intent = new Intent(recieverDiagnosticActivity, DrGPSLocationService.class);
                    recieverDiagnosticActivity.bindService(intent, recieverDiagnosticActivity.serviceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                return;
            case 21:
                try {
                    ActionHandler actionHandler = (ActionHandler) target;
                    PackageManager packageManager = actionHandler.service.context.getPackageManager();
                    packageManager.toString();
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher activity. Any exception from starting the intent is caught and
                    // dropped, so nothing opens.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(actionHandler.service.settings.targetPackage);
                    actionHandler.service.context.startActivity(launchIntent);
                    return;
                } catch (Exception e) {
                    e.getMessage();
                    return;
                }
            case 22:
                FileListFragment fragment = ((FileListReader) target).fragment;
                // Unchecks every entry read into the fragment.
                for (int i = 0; i < fragment.entries.size(); i++) {
                    FileEntry fileEntry = fragment.entries.get(i);
                    fileEntry.checked = false;
                }
                View emptyView = fragment.emptyView;
                // The empty view and list are swapped, and refreshState is called, only when the
                // fragment has an empty view. The adapter is notified either way.
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    fragment.listView.setVisibility(View.VISIBLE);
                    fragment.refreshState();
                }
                fragment.adapter.notifyDataSetChanged();
                return;
            case 23:
                // TaskTimer holds the fragment as a plain Object, so it is cast here. throw null
                // raises a NullPointerException before any work starts.
                WorkerFragment workerFragment = (WorkerFragment) ((TaskTimer) target).target;
                if (workerFragment == null) {
                    throw null;
                }
                try {
                    View progressView = workerFragment.progressView;
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    workerFragment.entries.clear();
                    SDFileActivity activity;
                    // Wait until the activity has its data in place
                    while (true) {
                        // The activity is re-read on each pass, at 10 ms intervals. The loop has
                        // no time limit: it ends only once listAdapter is non-null, and an
                        // interrupt during sleep is ignored.
                        activity = workerFragment.activity;
                        if (activity.listAdapter != null) {
                            break;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ignored) {
                        }
                    }
                    StoreHolder storeHolder = DrGPSLocationService.appState.storeHolder;
                    // The shared store is created on first use, so the observe call below always
                    // has a LiveData to attach to.
                    if (storeHolder.store == null) {
                        storeHolder.store = new MutableLiveData();
                    }
                    // With the activity as LifecycleOwner, updates reach the listener only while
                    // the activity is at least started, and the observer is removed when it is
                    // destroyed. LiveData.observe throws off the main thread, and the catch below
                    // would drop the rest of the work.
                    storeHolder.store.observe(activity, workerFragment.listener);
                    // The SD request runs on a new thread with the fragment's request code and the
                    // value 2.
                    new Thread(new SdCommandSender(workerFragment.requestCode, 2, workerFragment)).start();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 24:
                ((SensorDisplayObserver) target).panel.toneGenerator.stopTone();
                return;
            case 25:
                MultiEventHandler handler = (MultiEventHandler) target;
                // The current content height is the sum of the three sections' measured heights.
                int measuredHeight = ((NtripPanel) handler.target).ntripLayout.getMeasuredHeight() + ((NtripPanel) handler.target).errorLayout.getMeasuredHeight() + ((NtripPanel) handler.target).traceLogLayout.getMeasuredHeight();
                int scrollY = ((NtripPanel) handler.target).scrollView.getScrollY();
                NtripPanel panel = (NtripPanel) handler.target;
                int contentHeight = panel.contentHeight;
                // A stored height of 0 means no earlier measurement, so the first pass only
                // records. Otherwise, if the height changed while the view is scrolled past the
                // trace area, the scroll moves by the change. For example, stored 900, new 1000,
                // scrollY 1500 and trace top 300: 1500 > 1300, so the view scrolls to 1600.
                if (contentHeight != 0 && measuredHeight != contentHeight && scrollY > measuredHeight + panel.traceLogLayout.getTop()) {
                    panel.scrollView.scrollTo(0, scrollY + (measuredHeight - panel.contentHeight));
                }
                ((NtripPanel) handler.target).contentHeight = measuredHeight;
                return;
            case 26:
                PositionTimerTask positionTimerTask = (PositionTimerTask) target;
                try {
                    // Advances the bar one step per run. With max 10 and progress 10 the new value
                    // 11 exceeds max, so the code falls through to the finishing steps.
                    int progress = positionTimerTask.owner.owner.averagingProgress.getProgress() + 1;
                    if (progress <= positionTimerTask.owner.owner.averagingProgress.getMax()) {
                        positionTimerTask.owner.owner.averagingProgress.setProgress(progress);
                        return;
                    }
                    // Once the bar is full, the timer is cancelled if present and the bar switches
                    // to indeterminate with the waiting message.
                    if (positionTimerTask.owner.owner.timer != null) {
                        positionTimerTask.owner.owner.timer.cancel();
                    }
                    positionTimerTask.owner.owner.averagingProgress.setIndeterminate(true);
                    positionTimerTask.owner.owner.messageText.setText("Waiting for RTCM 1005 Antenna position 15 seconds...");
                    return;
                } catch (Exception e) {
                    e.getStackTrace();
                    return;
                }
            case 27:
                TimedDialog timedDialog = (TimedDialog) target;
                // Shows the next count before storing it, so text and field agree after each run:
                // delay 0 shows the message followed by 1, and delay becomes 1.
                timedDialog.messageView.setText(timedDialog.message + " " + (timedDialog.delay + 1));
                int delay = timedDialog.delay + 1;
                timedDialog.delay = delay;
                // Only an exact 55 closes the dialog. Starting from 0, that happens on the 55th
                // run; until then dismissTask is re-posted one second later.
                if (delay == 55) {
                    timedDialog.dismiss();
                    return;
                } else {
                    timedDialog.handler.postDelayed(timedDialog.dismissTask, 1000L);
                    return;
                }
            case 28:
                NearestPointFinder nearestPointFinder = (NearestPointFinder) target;
                WayPointDialog wayPointDialog = nearestPointFinder.dialog;
                boolean found = nearestPointFinder.found;
                String name = nearestPointFinder.nearestName;
                int pointId = nearestPointFinder.nearestId;
                // Inputs and buttons are re-enabled and the progress hidden whether or not a point
                // was found. The name and number are filled only when one was.
                wayPointDialog.nameEdit.setEnabled(true);
                wayPointDialog.positiveButton.setEnabled(true);
                wayPointDialog.negativeButton.setEnabled(true);
                wayPointDialog.autoNameButton.setVisibility(View.VISIBLE);
                wayPointDialog.searchProgress.setVisibility(View.GONE);
                if (!found) {
                    return;
                }
                wayPointDialog.nameEdit.setText(name);
                // The id is written as plain decimal text.
                wayPointDialog.pointNumberEdit.setText(Integer.toString(pointId));
                wayPointDialog.nameEdit.requestFocus();
                return;
            default:
                // Any kind not listed above, including negative values, ends here and needs a
                // BleScanner target. Scanning is marked off before the adapter refresh and the
                // onScanEnd callback run.
                BleScanner scanner = (BleScanner) target;
                scanner.setScanning(false);
                scanner.adapter.notifyDataSetChanged();
                scanner.onScanEnd.run();
                return;
        }
    }
}
