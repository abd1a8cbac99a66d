package com.google.android.material.datepicker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Handler;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The main screen's BLE scanner: a scan for devices whose names start with one of the model
 * prefixes in namePrefixes. Found devices go into the spinner adapter and the device list; the
 * scan ends after 10 s through timeout (DeferredAction kind 29), which then runs onScanEnd.
 */
public final class BleScanner {
    /** Model-name prefixes to accept. */
    public ArrayList namePrefixes;
    /** The device spinner's adapter. */
    public ArrayAdapter adapter;
    /** The activity's device list (DeviceEntry), index-aligned with adapter. */
    public ArrayList devices;
    public BluetoothAdapter bluetoothAdapter;
    public Handler handler;
    /** Runs once the scan has ended. */
    public Runnable onScanEnd;
    /** The scan's result callback (BleScanCallback). */
    public ScanCallback scanCallback;
    /** The scan timeout. */
    public Runnable timeout;

    public final void setScanning(boolean start) {
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (start) {
            if (scanner != null) {
                scanner.startScan(scanCallback);
            }
            handler.postDelayed(timeout, 10000L);
        } else {
            handler.removeCallbacks(timeout);
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }
}
