package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.google.android.material.datepicker.BleScanner;

/**
 * Scan results of the main screen's BLE scan: each new device whose name starts with one of the
 * scanner's model prefixes is added to the spinner and the device list.
 */
public final class BleScanCallback extends ScanCallback {
    public final BleScanner scanner;

    public BleScanCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        if (name == null) {
            return;
        }
        for (Object entry : scanner.devices) {
            if (device.getAddress().equals(((DeviceEntry) entry).address)) {
                return;
            }
        }
        for (Object prefix : scanner.namePrefixes) {
            if (name.startsWith((String) prefix)) {
                DeviceEntry entry = new DeviceEntry();
                entry.address = device.getAddress();
                entry.isBle = true;
                scanner.devices.add(entry);
                scanner.adapter.add(name);
                return;
            }
        }
    }
}
