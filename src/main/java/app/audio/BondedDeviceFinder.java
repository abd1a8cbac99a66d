/*
 * Finds the paired Bluetooth device to use for the inherited connection fields. findDevice scans
 * the adapter's bonded set and returns the first device whose name and address both equal the
 * configured ones. When matchRnbtPrefix is on, it can instead return the first device whose name
 * starts with the prefix, and it records that in rnbtMatched.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import bluetooth.ClassicGpsDevice;

import java.util.Set;

public final class BondedDeviceFinder extends ClassicGpsDevice {
    public boolean matchRnbtPrefix;
    public boolean rnbtMatched;

    public BondedDeviceFinder(String name) {
        super(name);
    }

    @Override
    public final boolean isRnbtMatched() {
        return this.rnbtMatched;
    }

    @Override
    public final BluetoothDevice findDevice() {
        // This is cleared on every call, so isRnbtMatched reflects only the latest search.
        this.rnbtMatched = false;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = this.adapter.getBondedDevices();
        if(bonded.size() > 0) {
            // An empty configured name returns null even when devices are bonded.
            if(this.deviceName.equals("")) {
                return null;
            }

            for (BluetoothDevice bondedDevice: bonded) {
                String name = bondedDevice.getName();
                if (name != null) {
                    // The prefix test comes first, so a prefixed device wins over an exact match
                    // that appears later in the set.
                    if (this.matchRnbtPrefix && name.indexOf("RNBT-") == 0) {
                        //match if name starts with prefix RNBT-, ignore the address
                        this.rnbtMatched = true;
                        return bondedDevice;
                    } else if (name.equals(this.deviceName) && bondedDevice.getAddress().equals(this.deviceAddress)) {
                        return bondedDevice;
                    }
                }
            }
        }

        return null;
    }
}
