/*
 * Opens the device by connecting its transport and bridging it to GpsDevice's streams. Bytes
 * arriving from the transport are written into a pipe whose other end becomes receiveStream, and
 * sendStream forwards each write to the transport. transport must be set before open is called.
 */
package bluetooth;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The receiver over Bluetooth LE at a fixed address, through its transport.
 */
public class BleGpsDevice extends GpsDevice {
    public final String address;
    public BluetoothTransport transport;

    public BleGpsDevice(String address) {
        this.address = address;
    }

    @Override
    public boolean open() {
        if (this.transport == null) {
            return false;
        }
        try {
            // The pipe buffers 8192 bytes; if the reader falls behind, the transport's writes into
            // it block until space frees.
            PipedInputStream in = new PipedInputStream(8192);
            PipedOutputStream received = new PipedOutputStream(in);
            if (!this.transport.connect(this.address, received, 10000)) {
                // A failed or timed-out connect (10 s) closes the transport so no half-open GATT
                // link remains.
                this.transport.close();
                return false;
            }
            final BluetoothTransport link = this.transport;
            this.receiveStream = in;
            this.sendStream = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    link.write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    link.write(b, off, len);
                }
            };
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        super.close();
        if (this.transport != null) {
            this.transport.close();
        }
    }
}
