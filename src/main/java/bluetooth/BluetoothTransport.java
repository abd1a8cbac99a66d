/*
 * connect starts a GATT connection and blocks the caller on the linked semaphore until
 * onServicesDiscovered has chosen the read and write characteristics. Incoming notifications are
 * copied to the sink, and write sends one chunk at a time, each waiting on the written semaphore
 * that onCharacteristicWrite releases. gatt and writer are shared between the caller's thread and
 * the Bluetooth callbacks. When the link drops, the same address is reconnected until retries run
 * out, and then the listener is told.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import link.LinkCallbacks;

/**
 * A serial link over Bluetooth LE (GATT): the receiver's data arrive as notifications of one
 * characteristic and are written to a writable one, 20 bytes at a time. Lost links are retried
 * retryCount times.
 */
public class BluetoothTransport extends BluetoothGattCallback {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    public boolean autoConnect;
    public int retryCount;
    public Handler handler;
    public LinkCallbacks listener;
    public String name = "";
    public Context context;
    public BluetoothAdapter adapter;

    private String address;
    private OutputStream sink;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private int retries;
    private final Semaphore linked = new Semaphore(0);
    private final Semaphore written = new Semaphore(0);

    // Connects to the device and waits up to timeoutMs for a usable link; received bytes go to sink.
    public boolean connect(String address, OutputStream sink, long timeoutMs) {
        this.address = address;
        this.sink = sink;
        this.retries = 0;
        // Drops any permit left from an earlier link so that only this connection's service
        // discovery can end the wait.
        this.linked.drainPermits();
        this.gatt = this.adapter.getRemoteDevice(address).connectGatt(this.context, this.autoConnect, this);
        try {
            // False when connectGatt gave no handle or the timeout passed first; the GATT attempt
            // itself is not stopped here.
            return this.gatt != null && this.linked.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        BluetoothGatt g = this.gatt;
        BluetoothGattCharacteristic c = this.writer;
        if (g == null || c == null) {
            throw new IOException("not linked");
        }
        // A 45-byte write goes out as chunks of 20, 20 and 5 bytes, each sent only after the
        // previous one was acknowledged.
        for (int at = offset; at < offset + length; at += CHUNK) {
            byte[] chunk = new byte[Math.min(CHUNK, offset + length - at)];
            System.arraycopy(data, at, chunk, 0, chunk.length);
            // Cleared before each chunk so a leftover permit does not count as this chunk's
            // acknowledgement.
            this.written.drainPermits();
            c.setValue(chunk);
            try {
                // A rejected write or no acknowledgement within 1 s aborts the whole write; chunks
                // already sent stay sent.
                if (!g.writeCharacteristic(c) || !this.written.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                    throw new IOException("write failed");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        }
    }

    public void close() {
        BluetoothGatt g = this.gatt;
        // gatt is cleared before disconnecting so that a disconnect callback for this handle no
        // longer matches the current gatt and neither retries nor reports.
        this.gatt = null;
        this.writer = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && this.gatt == g) {
            g.close();
            this.writer = null;
            // With retryCount 2 a lost link may be rebuilt twice; a successful discovery resets
            // retries, so the budget applies to each run of consecutive losses.
            if (this.retries < this.retryCount) {
                this.retries++;
                this.gatt = this.adapter.getRemoteDevice(this.address).connectGatt(this.context, this.autoConnect, this);
            } else {
                this.gatt = null;
                if (this.listener != null) {
                    this.listener.onLinkSuspended(status);
                }
            }
        }
    }

    // The first characteristic that notifies carries the data in; the first writable one takes
    // the data out.
    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattCharacteristic reader = null;
        BluetoothGattCharacteristic out = null;
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                if (reader == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    reader = c;
                }
                if (out == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    out = c;
                }
            }
        }
        // Without both characteristics the link is never announced, so connect waits until its
        // timeout.
        if (reader == null || out == null) {
            return;
        }
        g.setCharacteristicNotification(reader, true);
        // Notifications reach the app only after the client configuration descriptor is written on
        // the device as well as enabled locally.
        BluetoothGattDescriptor config = reader.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }
        this.writer = out;
        this.retries = 0;
        this.linked.release();
        if (this.listener != null) {
            this.listener.onLinked();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        try {
            // Runs on a Bluetooth callback thread; an IOException from the sink, such as a closed
            // pipe, drops that notification silently.
            this.sink.write(c.getValue());
            this.sink.flush();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        this.written.release();
    }
}
