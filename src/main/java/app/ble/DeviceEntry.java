package app.ble;

/**
 * One entry of the main screen's device list: the device address and whether it is reached over
 * BLE. Entry 0 ("None") keeps both empty.
 */
public final class DeviceEntry {
    public String address = "";
    public boolean isBle;
}
