package app.widget;

import android.widget.ArrayAdapter;

import jp.garmerix.drgps.MainActivity;

/**
 * Runs when the main screen's BLE scan has ended (kind 9): the stored receiver is selected again
 * among the devices found.
 */
public final class DeviceFoundListener implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final ArrayAdapter adapter;

    public DeviceFoundListener(MainActivity activity, int kind, ArrayAdapter adapter) {
        this.activity = activity;
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
        activity.selectPairedDevice();
    }
}
