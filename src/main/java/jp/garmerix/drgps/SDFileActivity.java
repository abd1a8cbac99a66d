package jp.garmerix.drgps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import app.ui2.LocationBinder;
import app.worker.WorkerFragment;

/**
 * The receiver's SD-card files: a tab for the NMEA logs and one for the UBX logs, each a
 * WorkerFragment; menu items list again and delete all files of the tab. The service is bound
 * while the screen is shown, as the commands go through it.
 */
public class SDFileActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    // The adapter of the page shown; the listing waits for it
    public ListAdapter listAdapter;
    // The tab shown: 0 NMEA (protocol 1), 1 UBX (protocol 2)
    public int shownTab = 0;
    // The bound service
    public DrGPSLocationService service;
    public WorkerFragment page;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LocationBinder) binder).service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_file);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("NMEA"));
        tabs.addTab(tabs.newTab().setText("UBX"));
        tabs.addOnTabSelectedListener(this);
        showPage(0);
        bindService(new Intent(this, DrGPSLocationService.class), this.connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(this.connection);
        super.onDestroy();
    }

    public void showPage(int tab) {
        this.shownTab = tab;
        this.listAdapter = null;
        this.page = WorkerFragment.newInstance(tab + 1);
        getSupportFragmentManager().beginTransaction().replace(R.id.sdPage, this.page).commit();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showPage(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, "Refresh").setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 2, "Delete all").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            this.page.requestList();
        } else if (item.getItemId() == 2) {
            // Command 4 deletes every file of a kind; bit 0x100 picks the NMEA logs
            this.page.lastCount = 0;
            DrGPSLocationService.sendCommand(33554432, this.shownTab == 0 ? 0x104 : 4);
        }
        return true;
    }
}
