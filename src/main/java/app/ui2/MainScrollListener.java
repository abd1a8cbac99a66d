package app.ui2;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import jp.garmerix.drgps.MainActivity;

/**
 * Adds up vertical scroll deltas in actionBarScrollState. Once the running total passes the header
 * height in either direction, it hides or shows the action bar and restarts the count.
 * Example: header 120, scrolls of 50, 50 and 30 give 130 > 120, so the action bar hides and the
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
        int scroll = (scrollY - oldScrollY) + mainActivity.actionBarScrollState;
        mainActivity.actionBarScrollState = scroll;
        if (scroll > mainActivity.headerLayout.getHeight()) {
            ActionBar actionBar = this.activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // The reset happens even with no action bar, so every toggle needs a full header
            // height of scrolling.
            this.activity.actionBarScrollState = 0;
        } else {
            // The comparison is strict: a total of exactly minus the height does not collapse.
            if (mainActivity.actionBarScrollState < (-mainActivity.headerLayout.getHeight())) {
                ActionBar actionBar = this.activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
                this.activity.actionBarScrollState = 0;
            }
        }
        // A locked status scroll is left untouched.
        if (mainActivity.statusScroll.locked) {
            return;
        }
        mainActivity.statusScroll.setScrollingEnabled(true);
    }
}
