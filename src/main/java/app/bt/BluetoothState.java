package app.bt;

/**
 * Process-wide Bluetooth flags of the main screen.
 */
public final class BluetoothState {
    /** The "turn Bluetooth on" prompt is shown once per process. */
    public static boolean enableRequested;
}
