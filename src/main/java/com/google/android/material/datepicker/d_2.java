package com.google.android.material.datepicker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Handler;

import java.util.ArrayList;

/**
 * The main screen's BLE scanner (it only carries a library-looking name): a scan for devices
 * whose names start with one of the model prefixes in a. Found devices go into the spinner
 * adapter b and the device list c; the scan ends after 10 s through h (DeferredAction kind 29), which then
 * runs f.
 */
public final class d_2 {
    /** Model-name prefixes to accept. */
    public ArrayList a;
    /** The device spinner's ArrayAdapter. */
    public Object b;
    /** The activity's device list (BleDevice), index-aligned with b. */
    public ArrayList c;
    public BluetoothAdapter d;
    public Handler e;
    /** Runs once the scan has ended. */
    public Object f;
    /** The ScanCallback (BleScanCallback). */
    public Object g;
    /** The scan timeout. */
    public Runnable h;

    public final void a(boolean start) {
        BluetoothLeScanner scanner = d != null ? d.getBluetoothLeScanner() : null;
        if (start) {
            if (scanner != null) {
                scanner.startScan((android.bluetooth.le.ScanCallback) g);
            }
            e.postDelayed(h, 10000L);
        } else {
            e.removeCallbacks(h);
            if (scanner != null) {
                scanner.stopScan((android.bluetooth.le.ScanCallback) g);
            }
        }
    }
}
