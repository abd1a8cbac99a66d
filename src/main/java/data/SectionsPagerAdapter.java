package data;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.garmerix.drgps.R;

/**
 * The data screen's tabs: waypoint files, logs, reports, settings files and all files; only the
 * first (waypoint files) in select mode.
 */
public final class SectionsPagerAdapter extends FragmentPagerAdapter {
    public final Activity activity;
    public final int count;

    public SectionsPagerAdapter(Activity activity, FragmentManager fm, int count) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        return FileListFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.activity.getResources().getStringArray(R.array.data_tabs)[position];
    }

    @Override
    public int getCount() {
        return this.count;
    }
}
