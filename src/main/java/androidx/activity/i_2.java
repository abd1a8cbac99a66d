package androidx.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0_2;
import androidx.viewpager.widget.ViewPager;

import app.audio.ActionHandler;
import app.audio.TrackingService;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import filelist.FileHolder;
import filelist.FileUtil;
import filelist.WorkerFragment;

import app.geo.NearestPointFinder;
import app.geo.PositionTimerTask;
import geo.ScrollPanel;
import app.geo.SensorDisplayObserver;
import app.geo.TimedDialog;
import app.geo.WayPointDialog;

import app.view.compat.e0_2;
import app.view.compat.w0_2;

import j.e2_2;

import java.util.WeakHashMap;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.PrefListActivity;
import jp.garmerix.drgps.SDFileActivity;
import jp.garmerix.drgps.SemiDynaParaListActivity;
import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;

import model.FileEntry;

import receiver.ReceiverHolder;

import app.ui2.DelayedTask;
import app.ui2.ServiceEventHandler;
import app.ui2.TaskTimer;

import store.StoreHolder;

import app.survey.DownloadTask;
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
                    m_2.l((m_2) obj);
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
                e.h_2 spinnerDrawable = (e.h_2) obj;
                spinnerDrawable.a(true);
                // Invalidating after the change makes the drawable redraw with its new state.
                spinnerDrawable.invalidateSelf();
                return;
            case 2:
                e2_2 dropDownView = (e2_2) obj;
                dropDownView.m = null;
                dropDownView.drawableStateChanged();
                return;
            case 3:
                // Either the menu view or its presenter may be absent, and then nothing happens.
                ActionMenuView actionMenuView = ((Toolbar) obj).b;
                if (actionMenuView != null) {
                    j.m_2 actionMenuPresenter = actionMenuView.u;
                    if (actionMenuPresenter != null) {
                        actionMenuPresenter.l();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                m0.g_2 edgeScroller = (m0.g_2) obj;
                // p gates the whole step; once it is cleared, the runnable does nothing until p is
                // set again.
                if (edgeScroller.p) {
                    if (edgeScroller.n) {
                        edgeScroller.n = false;
                        m0.a_2 scrollerState = edgeScroller.b;
                        if (scrollerState == null) {
                            throw null;
                        }
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scrollerState.e = currentAnimationTimeMillis;
                        // g of -1 marks the scroller as not stopping, so the first expiry test
                        // below cannot end it.
                        scrollerState.g = -1L;
                        scrollerState.f = currentAnimationTimeMillis;
                        scrollerState.h = 0.5f;
                    }
                    m0.a_2 scrollerState2 = edgeScroller.b;
                    // Stop once the stop time plus i has passed, or when f() reports there is
                    // nothing to scroll.
                    if ((scrollerState2.g > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollerState2.g + scrollerState2.i) || !edgeScroller.f()) {
                        edgeScroller.p = false;
                        return;
                    }
                    if (edgeScroller.o) {
                        edgeScroller.o = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // Action 3 is ACTION_CANCEL; it is sent once so the view drops any touch
                        // it was tracking before scrolling starts.
                        MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        edgeScroller.d.onTouchEvent(obtain);
                        obtain.recycle();
                    }
                    // f is set when the scroller starts, so zero means it was never started.
                    if (scrollerState2.f == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                    float interpolate = scrollerState2.a(currentAnimationTimeMillis2);
                    long elapsed = currentAnimationTimeMillis2 - scrollerState2.f;
                    scrollerState2.f = currentAnimationTimeMillis2;
                    // -4x²+4x peaks at 1 when x is 0.5 and falls to 0 at 0 and 1; 16 ms elapsed at
                    // x = 0.5 moves 16 × d pixels.
                    m0.h_2.b(edgeScroller.r, (int) (elapsed * (((-4.0f) * interpolate * interpolate) + (4.0f * interpolate)) * scrollerState2.d));
                    View view = edgeScroller.d;
                    WeakHashMap weakHashMap = w0_2.a;
                    e0_2.m(view, this);
                    return;
                }
                return;
            case 5:
                ((p0.e_2) obj).n(0);
                return;
            case 6:
                LiveData liveData = (LiveData) obj;
                Object obj2 = null;
                // The pending value is taken and reset to NOT_SET under the lock, so a value
                // posted while setValue runs starts a fresh post instead of being lost.
                synchronized (liveData.mDataLock) {
                    obj2 = liveData.mPendingData;
                    liveData.mPendingData = LiveData.NOT_SET;
                }
                liveData.setValue(obj2);
                return;
            case 7:
                ViewPager viewPager = (ViewPager) obj;
                // Scroll state 0 is idle; p() runs only after the pager is marked idle.
                viewPager.setScrollState(0);
                viewPager.p();
                return;
            case 8:
                m1.n_2 bottomSheetSettler = (m1.n_2) obj;
                // Clearing c lets the next settle request be posted again.
                bottomSheetSettler.c = false;
                p0.e_2 viewDragHelper = ((BottomSheetBehavior) bottomSheetSettler.b).M;
                // While the drag helper is still settling, settling continues toward d; otherwise
                // a sheet still in state 2 is moved to state d.
                if (viewDragHelper == null || !viewDragHelper.f()) {
                    BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) bottomSheetSettler.b;
                    if (bottomSheetBehavior.L == 2) {
                        bottomSheetBehavior.D(bottomSheetSettler.d);
                        return;
                    }
                    return;
                }
                bottomSheetSettler.b(bottomSheetSettler.d);
                return;
            case 9:
                View view2 = ((TextInputLayout) obj).d.h;
                // The drawables jump to their final state, so the click leaves no pressed
                // animation behind.
                view2.performClick();
                view2.jumpDrawablesToCurrentState();
                return;
            case 10:
                m1.n_2 bottomSheetSettler2 = (m1.n_2) obj;
                String.format("%s startId = %d", "Stop by ServiceModule", bottomSheetSettler2.d);
                DrGPSLocationService drGPSLocationService = (DrGPSLocationService) bottomSheetSettler2.b;
                TrackingService trackingService = DrGPSLocationService.appState;
                drGPSLocationService.shutdown();
                return;
            case 11:
                ((DelayedTask) obj).activity.busy = false;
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
                    fileEntry.selected = false;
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
                    return;
                }
            case 16:
                ((SemiDynaParaListActivity) obj).listAdapter.busy = false;
                return;
            case 17:
                ((DownloadTask) obj).queue.onComplete();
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
                ((DrGPSLocationService) ((j.j_2) obj).c).getClass();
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
                FileUtil fileUtil = ((FileHolder) obj).fileUtil;
                for (int i3 = 0; i3 < fileUtil.entries.size(); i3++) {
                    FileEntry fileEntry2 = (FileEntry) fileUtil.entries.get(i3);
                    fileEntry2.selected = false;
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
                    workerFragment.items.clear();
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
                    a0_2 observableValue = storeHolder.store;
                    if (observableValue == null) {
                        storeHolder.store = new a0_2();
                    }
                    storeHolder.store.d(sDFileActivity, multiEventHandler);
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
                int measuredHeight = ((ScrollPanel) multiEventHandler2.target).headerView.getMeasuredHeight() + ((ScrollPanel) multiEventHandler2.target).middleView.getMeasuredHeight() + ((ScrollPanel) multiEventHandler2.target).footerView.getMeasuredHeight();
                int scrollY = ((ScrollPanel) multiEventHandler2.target).scrollView.getScrollY();
                ScrollPanel scrollPanel = (ScrollPanel) multiEventHandler2.target;
                int i5 = scrollPanel.contentHeight;
                // A contentHeight of 0 means nothing was measured yet, so there is nothing to keep
                // in place. With contentHeight 1000, a new height of 1200 and scrollY 1500 past
                // the footer, the view moves to 1700 so the same content stays in view.
                if (i5 != 0 && measuredHeight != i5 && scrollY > measuredHeight + scrollPanel.footerView.getTop()) {
                    ScrollPanel scrollPanel2 = (ScrollPanel) multiEventHandler2.target;
                    scrollPanel2.scrollView.scrollTo(0, scrollY + (measuredHeight - scrollPanel2.contentHeight));
                }
                ((ScrollPanel) multiEventHandler2.target).contentHeight = measuredHeight;
                return;
            case 26:
                PositionTimerTask positionTimerTask = (PositionTimerTask) obj;
                try {
                    // Progress goes up by one per run; once it would pass the maximum, the timer
                    // is stopped and the bar becomes indeterminate.
                    int progress = positionTimerTask.owner.dialog.progressBar.getProgress() + 1;
                    if (progress <= positionTimerTask.owner.dialog.progressBar.getMax()) {
                        positionTimerTask.owner.dialog.progressBar.setProgress(progress);
                        return;
                    }
                    if (positionTimerTask.owner.dialog.timer != null) {
                        positionTimerTask.owner.dialog.timer.cancel();
                    }
                    positionTimerTask.owner.dialog.progressBar.setIndeterminate(true);
                    positionTimerTask.owner.dialog.statusText.setText("Waiting for RTCM 1005 Antenna position 15 seconds...");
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
                WayPointDialog wayPointDialog = nearestPointFinder.location;
                boolean z = nearestPointFinder.found;
                String str = nearestPointFinder.nearestName;
                int i7 = nearestPointFinder.nearestId;
                wayPointDialog.nameField.setEnabled(true);
                wayPointDialog.saveButton.setEnabled(true);
                wayPointDialog.cancelButton.setEnabled(true);
                wayPointDialog.resultView.setVisibility(0);
                wayPointDialog.progressView.setVisibility(8);
                // The dialog controls are enabled again whether or not a point was found; name and
                // id are filled only on a match.
                if (!z) {
                    return;
                }
                wayPointDialog.nameField.setText(str);
                wayPointDialog.idField.setText(Integer.toString(i7));
                wayPointDialog.nameField.requestFocus();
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
