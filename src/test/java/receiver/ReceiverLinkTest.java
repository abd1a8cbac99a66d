package receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.gnss.TimeUpdate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The receiver link the app's jobs rest on: the paired receiver over an SPP socket.
@RunWith(RobolectricTestRunner.class)
public class ReceiverLinkTest {
    private BluetoothSocket socket;

    @Before
    public void connect() throws Exception {
        SimulatedReceiver.pair(35.6812345, 139.7671234, 45.678, 4,
                Clock.fixed(Instant.parse("2026-12-16T03:04:05Z"), ZoneOffset.UTC));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        assertEquals(SimulatedReceiver.NAME, device.getName());
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
    }

    @After
    public void close() throws Exception {
        socket.close();
    }

    // what the app reads until the text holds marker, then a few more bytes
    private String readUntil(String marker) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline && got.toString(StandardCharsets.ISO_8859_1).indexOf(marker) < 0) {
            if (in.available() > 0) {
                got.write(in.read());
            } else {
                Thread.sleep(5);
            }
        }
        Thread.sleep(100);
        while (in.available() > 0) {
            got.write(in.read());
        }
        return got.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void cfgFrameIsAcknowledged() throws Exception {
        TimeUpdate message = new TimeUpdate();
        ByteBuffer buffer = ByteBuffer.allocate(128);
        int size = message.writeTo(buffer, false);
        socket.getOutputStream().write(buffer.array(), 0, size);
        socket.getOutputStream().flush();

        String ack = "\u00B5b\u0005\u0001\u0002\u0000\u0006\u00AD";
        String got = readUntil(ack);
        int at = got.indexOf(ack);
        assertTrue(at >= 0 && got.length() >= at + 10);
        // checksum over class, id, length and the acknowledged class and id
        int a = 0;
        int b = 0;
        for (int i = at + 2; i < at + 8; i++) {
            a = (a + got.charAt(i)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        assertEquals(a, got.charAt(at + 8));
        assertEquals(b, got.charAt(at + 9));
    }

    @Test
    public void ggaCarriesThePositionWithItsChecksum() throws Exception {
        String got = readUntil("$GNRMC");
        int start = got.indexOf("$GNGGA");
        assertTrue(got, start >= 0);
        String gga = got.substring(start, got.indexOf("\r\n", start));
        String[] f = gga.substring(0, gga.indexOf('*')).split(",");
        assertEquals("030405.00", f[1]);
        assertEquals(35.6812345, Integer.parseInt(f[2].substring(0, 2)) + Double.parseDouble(f[2].substring(2)) / 60, 1e-8);
        assertEquals("N", f[3]);
        assertEquals(139.7671234, Integer.parseInt(f[4].substring(0, 3)) + Double.parseDouble(f[4].substring(3)) / 60, 1e-8);
        assertEquals("E", f[5]);
        assertEquals("4", f[6]);
        assertEquals(45.678, Double.parseDouble(f[9]), 1e-9);
        int sum = 0;
        for (int i = 1; i < gga.indexOf('*'); i++) {
            sum ^= gga.charAt(i);
        }
        assertEquals(String.format("%02X", sum), gga.substring(gga.indexOf('*') + 1));
    }
}
