package app.ui2;

import android.view.View;

import host.ActivityHost;
import screen.ActiveFragment;

import jp.garmerix.drgps.MainActivity;

/**
 * Adds up vertical scroll deltas in scrollTarget. Once the running total passes the header height
 * in either direction, it expands or collapses the active fragment and restarts the count.
 * Example: header 120, scrolls of 50, 50 and 30 give 130 > 120, so the fragment expands and the
 * total goes back to 0.
 */
public final class MainScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public MainScrollListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity mainActivity = this.activity;
        int scroll = (scrollY - oldScrollY) + mainActivity.scrollTarget;
        mainActivity.scrollTarget = scroll;
        if (scroll > mainActivity.headerLayout.getHeight()) {
            ActiveFragment mainFragment = this.activity.getActiveFragment();
            if (mainFragment != null) {
                ActivityHost mainFragment_ = (ActivityHost) mainFragment;
                if (!mainFragment_.expanded) {
                    mainFragment_.expanded = true;
                    mainFragment_.updateLayout(false);
                }
            }
            // The reset happens even with no active fragment, so every toggle needs a full header
            // height of scrolling.
            this.activity.scrollTarget = 0;
        } else {
            MainActivity mainActivity2 = this.activity;
            // The comparison is strict: a total of exactly minus the height does not collapse.
            if (mainActivity2.scrollTarget < (-mainActivity2.headerLayout.getHeight())) {
                ActiveFragment mainFragment2 = this.activity.getActiveFragment();
                if (mainFragment2 != null) {
                    ActivityHost mainFragment_2 = (ActivityHost) mainFragment2;
                    if (mainFragment_2.expanded) {
                        mainFragment_2.expanded = false;
                        mainFragment_2.updateLayout(false);
                    }
                }
                this.activity.scrollTarget = 0;
            }
        }
        MainActivity mainActivity3 = this.activity;
        // A locked status scroll is left untouched.
        if (mainActivity3.statusScroll.locked) {
            return;
        }
        mainActivity3.setStatusScrollLocked(false);
    }
}
