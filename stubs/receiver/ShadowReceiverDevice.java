package receiver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric shadow of BluetoothDevice (listed in robolectric.properties) that joins the
 * receiver stand-in: an SPP socket to a device that SimulatedReceiver.pair made is served by that
 * receiver. Other devices and services get Robolectric's plain socket.
 */
@Implements(BluetoothDevice.class)
public class ShadowReceiverDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        SimulatedReceiver receiver = SimulatedReceiver.paired(device.getAddress());
        if (receiver == null || !uuid.toString().equalsIgnoreCase(SimulatedReceiver.SPP_UUID)) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        receiver.attach(socket);
        return socket;
    }
}
