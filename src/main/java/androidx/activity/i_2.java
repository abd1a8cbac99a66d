package androidx.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.customview.widget.ViewDragHelper;
import androidx.lifecycle.MutableLiveData;

import app.audio.ActionHandler;
import app.audio.TrackingService;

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
 * Runs one of several unrelated deferred actions, picked by b, against the object held in c; each
 * case casts c to the type it expects, so the code and the object must always be paired to match.
 */
public final class i_2 implements Runnable {
    public final int b;
    public final Object c;

    public i_2(int i, Object obj) {
        this.b = i;
        this.c = obj;
    }

    @Override
    public final void run() {
        int i = this.b;
        Object obj = this.c;
        switch (i) {
            case 0:
                // Failures caused by state loss or a detached host are ignored
                try {
                    // Only two failures are swallowed, matched by their exact message text; any
                    // other IllegalStateException or NullPointerException, or the same one with a
                    // different message, is rethrown.
                    ((Activity) obj).finishAfterTransition();
                    return;
                } catch (IllegalStateException e) {
                    String message = e.getMessage();
                    if (TextUtils.equals(message, "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e2) {
                    String message2 = e2.getMessage();
                    if (TextUtils.equals(message2, "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e2;
                }
            case 1:
                Drawable spinnerDrawable = (Drawable) obj;
                spinnerDrawable.jumpToCurrentState();
                // Invalidating after the change makes the drawable redraw with its new state.
                spinnerDrawable.invalidateSelf();
                return;
            case 2:
                ListView dropDownView = (ListView) obj;
                dropDownView.refreshDrawableState();
                return;
            case 3:
                // Either the menu view or its presenter may be absent, and then nothing happens.
                ((Toolbar) obj).showOverflowMenu();
                return;
            case 4:
                // A library-internal step (AutoScrollHelper's scroll animation) that nothing in the app
                // posts; the library offers no public call for it, so there is nothing to run.
                return;
            case 5:
                ((ViewDragHelper) obj).abort();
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
                View view2 = ((View) obj).findViewById(com.google.android.material.R.id.text_input_end_icon);
                // The drawables jump to their final state, so the click leaves no pressed
                // animation behind.
                view2.performClick();
                view2.jumpDrawablesToCurrentState();
                return;
            case 10:
                ServiceController bottomSheetSettler2 = (ServiceController) obj;
                String.format("%s startId = %d", "Stop by ServiceModule", bottomSheetSettler2.startId);
                DrGPSLocationService drGPSLocationService = bottomSheetSettler2.service;
                TrackingService trackingService = DrGPSLocationService.appState;
                drGPSLocationService.shutdown();
                return;
            case 11:
                ((DelayedTask) obj).activity.addingPoint = false;
                return;
            case 12:
                try {
                    ((ServiceEventHandler) obj).activity.startActivityForResult(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"), 100);
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 13:
                System.exit(0);
                return;
            case 14:
                // Here c is the i_2 posted by case 15, whose own c is the activity.
                PrefListActivity prefListActivity = (PrefListActivity) ((i_2) obj).c;
                for (int i2 = 0; i2 < prefListActivity.entryList.size(); i2++) {
                    FileEntry fileEntry = (FileEntry) prefListActivity.entryList.get(i2);
                    fileEntry.checked = false;
                }
                prefListActivity.loadingView.setVisibility(8);
                prefListActivity.listView.setVisibility(0);
                prefListActivity.adapter.notifyDataSetChanged();
                return;
            case 15:
                PrefListActivity prefListActivity2 = (PrefListActivity) obj;
                try {
                    // The list is reloaded from scratch; the update to the views is handed back
                    // through the handler by case 14.
                    prefListActivity2.entryList.clear();
                    prefListActivity2.loadList();
                    prefListActivity2.handler.post(new i_2(14, this));
                    return;
                } catch (Exception unused2) {
                    // The views are shown again, with what was read, when reading fails too.
                    prefListActivity2.handler.post(new i_2(14, this));
                    return;
                }
            case 16:
                ((SemiDynaParaListActivity) obj).listAdapter.busy = false;
                return;
            case 17:
                ((GeoidLoadTask) obj).listener.onComplete();
                return;
            case 18:
                TaskQueue taskQueue = (TaskQueue) obj;
                // A cancelled queue never reports completion.
                if (!taskQueue.cancelled) {
                    taskQueue.listener.onComplete();
                    return;
                }
                return;
            case 19:
                ((DrGPSLocationService) obj).getClass();
                DrGPSLocationService.sendCommand(512, 1);
                return;
            case 20:
                RecieverDiagnosticActivity recieverDiagnosticActivity = ((ReceiverHolder) obj).activity;
                if (!recieverDiagnosticActivity.serviceBound) {
                    // The flag is set before binding, so repeated runs bind at most once; flag 1
                    // is BIND_AUTO_CREATE.
                    recieverDiagnosticActivity.serviceBound = true;
                    Intent intent = new Intent(recieverDiagnosticActivity, DrGPSLocationService.class);
                    recieverDiagnosticActivity.bindService(intent, recieverDiagnosticActivity.serviceConnection, 1);
                    return;
                }
                return;
            case 21:
                try {
                    ActionHandler actionHandler = (ActionHandler) obj;
                    PackageManager packageManager = actionHandler.service.context.getPackageManager();
                    packageManager.toString();
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // entry; any exception from starting it is swallowed.
                    Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(actionHandler.service.settings.targetPackage);
                    ((ActionHandler) obj).service.context.startActivity(launchIntentForPackage);
                    return;
                } catch (Exception e3) {
                    e3.getMessage();
                    return;
                }
            case 22:
                FileListFragment fileUtil = ((FileListReader) obj).fragment;
                for (int i3 = 0; i3 < fileUtil.entries.size(); i3++) {
                    FileEntry fileEntry2 = (FileEntry) fileUtil.entries.get(i3);
                    fileEntry2.checked = false;
                }
                View view3 = fileUtil.emptyView;
                // The list is shown and its state refreshed only when an empty view exists; the
                // adapter is notified in either case.
                if (view3 != null) {
                    view3.setVisibility(8);
                    fileUtil.listView.setVisibility(0);
                    fileUtil.refreshState();
                }
                fileUtil.adapter.notifyDataSetChanged();
                return;
            case 23:
                WorkerFragment workerFragment = (WorkerFragment) ((TaskTimer) obj).target;
                if (workerFragment == null) {
                    throw null;
                }
                try {
                    View view4 = workerFragment.progressView;
                    if (view4 != null) {
                        view4.setVisibility(0);
                    }
                    workerFragment.entries.clear();
                    SDFileActivity sDFileActivity;
                    // Wait until the activity has its data in place
                    while (true) {
                        sDFileActivity = workerFragment.activity;
                        if (sDFileActivity.listAdapter != null) {
                            break;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (Exception unused3) {
                        }
                    }
                    // The shared store is created on first use, before the activity and listener
                    // are attached to it.
                    StoreHolder storeHolder = DrGPSLocationService.appState.storeHolder;
                    MultiEventHandler multiEventHandler = workerFragment.listener;
                    MutableLiveData observableValue = storeHolder.store;
                    if (observableValue == null) {
                        storeHolder.store = new MutableLiveData();
                    }
                    storeHolder.store.observe(sDFileActivity, multiEventHandler);
                    int i4 = workerFragment.requestCode;
                    // Loading runs on its own thread so this runnable returns at once.
                    new Thread(new m1.s_2(i4, 2, workerFragment)).start();
                    return;
                } catch (Exception unused4) {
                    return;
                }
            case 24:
                ((SensorDisplayObserver) obj).panel.toneGenerator.stopTone();
                return;
            case 25:
                MultiEventHandler multiEventHandler2 = (MultiEventHandler) obj;
                int measuredHeight = ((NtripPanel) multiEventHandler2.target).ntripLayout.getMeasuredHeight() + ((NtripPanel) multiEventHandler2.target).errorLayout.getMeasuredHeight() + ((NtripPanel) multiEventHandler2.target).traceLogLayout.getMeasuredHeight();
                int scrollY = ((NtripPanel) multiEventHandler2.target).scrollView.getScrollY();
                NtripPanel scrollPanel = (NtripPanel) multiEventHandler2.target;
                int i5 = scrollPanel.contentHeight;
                // A contentHeight of 0 means nothing was measured yet, so there is nothing to keep
                // in place. With contentHeight 1000, a new height of 1200 and scrollY 1500 past
                // the footer, the view moves to 1700 so the same content stays in view.
                if (i5 != 0 && measuredHeight != i5 && scrollY > measuredHeight + scrollPanel.traceLogLayout.getTop()) {
                    NtripPanel scrollPanel2 = (NtripPanel) multiEventHandler2.target;
                    scrollPanel2.scrollView.scrollTo(0, scrollY + (measuredHeight - scrollPanel2.contentHeight));
                }
                ((NtripPanel) multiEventHandler2.target).contentHeight = measuredHeight;
                return;
            case 26:
                PositionTimerTask positionTimerTask = (PositionTimerTask) obj;
                try {
                    // Progress goes up by one per run; once it would pass the maximum, the timer
                    // is stopped and the bar becomes indeterminate.
                    int progress = positionTimerTask.owner.owner.averagingProgress.getProgress() + 1;
                    if (progress <= positionTimerTask.owner.owner.averagingProgress.getMax()) {
                        positionTimerTask.owner.owner.averagingProgress.setProgress(progress);
                        return;
                    }
                    if (positionTimerTask.owner.owner.timer != null) {
                        positionTimerTask.owner.owner.timer.cancel();
                    }
                    positionTimerTask.owner.owner.averagingProgress.setIndeterminate(true);
                    positionTimerTask.owner.owner.messageText.setText("Waiting for RTCM 1005 Antenna position 15 seconds...");
                    return;
                } catch (Exception e4) {
                    e4.getStackTrace();
                    return;
                }
            case 27:
                TimedDialog timedDialog = (TimedDialog) obj;
                // The label shows the count after this tick; dismissTask is reposted one second
                // later until the counter reaches 55.
                timedDialog.messageView.setText(timedDialog.message + " " + (timedDialog.delay + 1));
                int i6 = timedDialog.delay + 1;
                timedDialog.delay = i6;
                if (i6 == 55) {
                    timedDialog.dismiss();
                    return;
                } else {
                    timedDialog.handler.postDelayed(timedDialog.dismissTask, 1000L);
                    return;
                }
            case 28:
                NearestPointFinder nearestPointFinder = (NearestPointFinder) obj;
                WayPointDialog wayPointDialog = nearestPointFinder.dialog;
                boolean z = nearestPointFinder.found;
                String str = nearestPointFinder.nearestName;
                int i7 = nearestPointFinder.nearestId;
                wayPointDialog.nameEdit.setEnabled(true);
                wayPointDialog.positiveButton.setEnabled(true);
                wayPointDialog.negativeButton.setEnabled(true);
                wayPointDialog.autoNameButton.setVisibility(0);
                wayPointDialog.searchProgress.setVisibility(8);
                // The dialog controls are enabled again whether or not a point was found; name and
                // id are filled only on a match.
                if (!z) {
                    return;
                }
                wayPointDialog.nameEdit.setText(str);
                wayPointDialog.pointNumberEdit.setText(Integer.toString(i7));
                wayPointDialog.nameEdit.requestFocus();
                return;
            default:
                com.google.android.material.datepicker.d_2 callback = (com.google.android.material.datepicker.d_2) obj;
                callback.a(false);
                ((ArrayAdapter) callback.b).notifyDataSetChanged();
                ((Runnable) callback.f).run();
                return;
        }
    }
}
