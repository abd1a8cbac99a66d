package listener;

import com.google.android.material.tabs.TabLayout;

import jp.garmerix.drgps.DataActivity;

/**
 * Tab changes of the data screen: the add button belongs to the first tab (waypoint files) and
 * shows only there. kind 1 is the data screen.
 */
public final class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    public final DataActivity activity;
    public final int kind;

    public TabSelectedListener(DataActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        this.activity.setFabVisible(tab.getPosition() == 0);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
