/*
 * open finds the bonded device that matches both deviceName and deviceAddress, opens an RFCOMM
 * socket to the standard SPP service UUID and hands the socket's streams to GpsDevice. close shuts
 * GpsDevice's side first and then the socket. A null name is stored as an empty string, so the
 * lookup never compares against null.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * The receiver over Bluetooth classic: an RFCOMM serial-port (SPP) socket to the bonded device
 * whose name (and address) match.
 */
public class ClassicGpsDevice extends GpsDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter adapter;
    public String deviceName;
    public String deviceAddress = "";
    // the open socket, null while closed
    public BluetoothSocket transport;

    public ClassicGpsDevice(String name) {
        this.deviceName = name == null ? "" : name;
    }

    public boolean isRnbtMatched() {
        return false;
    }

    // the bonded device with this name and address, or null
    public BluetoothDevice findDevice() {
        // The default adapter is fetched again on each lookup; it is null when the device has no
        // Bluetooth, and then open fails.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            return null;
        }
        for (BluetoothDevice device : this.adapter.getBondedDevices()) {
            if (this.deviceName.equals(device.getName()) && device.getAddress().equals(this.deviceAddress)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public boolean open() {
        BluetoothDevice device = findDevice();
        if (device == null) {
            return false;
        }
        try {
            // Discovery is cancelled first because a scan in progress slows down RFCOMM connects
            // or makes them fail.
            this.adapter.cancelDiscovery();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or fails; any failure, including a missing
            // Bluetooth permission, closes whatever was opened and returns false.
            socket.connect();
            this.transport = socket;
            this.receiveStream = socket.getInputStream();
            this.sendStream = socket.getOutputStream();
            return true;
        } catch (IOException | SecurityException e) {
            close();
            return false;
        }
    }

    @Override
    public void close() {
        super.close();
        if (this.transport != null) {
            try {
                this.transport.close();
            } catch (IOException ignored) {
            }
            this.transport = null;
        }
    }
}
