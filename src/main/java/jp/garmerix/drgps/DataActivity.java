/*
 * Hosts a tabbed file-list screen whose behaviour is set by the launching intent's "mode" extra,
 * which is copied into static flags on FileListFragment before any fragment is built. The pager
 * gets one tab in select mode and five otherwise, and the tab strip is bound to it. The floating
 * action button is forced hidden whenever selectMode is on, whatever visibility callers ask for
 * through setFabVisible.
 */
package jp.garmerix.drgps;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import data.FileListFragment;
import data.SectionsPagerAdapter;

import listener.TabSelectedListener;

public class DataActivity extends AppCompatActivity {

	public FloatingActionButton fab;
	public SectionsPagerAdapter pagerAdapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_data);

		Intent iParent =getIntent();
		// Reset before reading the extra so an intent without "mode" always gets the plain
		// browsing screen. The mode value 1002 turns on selectMode, and 1003 turns on
		// selectBasePoint.
		FileListFragment.selectMode = false;
		FileListFragment.selectBasePoint = false; // static too: a base-point pick must not outlive its screen
		if(iParent.hasExtra("mode")){
			FileListFragment.selectMode = (iParent.getIntExtra("mode",0) == 1002);
			FileListFragment.selectBasePoint = (iParent.getIntExtra("mode",0) == 1003);
		}
		// Example: mode 1002 gives 1 tab, while mode 1003 or no mode gives 5.
		int tabCount = FileListFragment.selectMode ? 1 : 5;
		pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(),tabCount);
		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);
		fab = (FloatingActionButton) findViewById(R.id.fab);

		tabLayout.addOnTabSelectedListener(new TabSelectedListener(this,1));

		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			if(FileListFragment.selectBasePoint) {
				// Show the base point selection title in the toolbar
				ab.setTitle(getString(R.string.pref_select_base_point_title));
			}
		}


		setFabVisible(true);

	}


	public final void setFabVisible(boolean visible) {
		// Visible only when asked for and not in select mode, so a true argument in select mode
		// still hides it.
		fab.setVisibility(visible && !FileListFragment.selectMode ? View.VISIBLE : View.INVISIBLE);
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves like back, and every other item is also reported as
		// handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
        return true;
	}

}
