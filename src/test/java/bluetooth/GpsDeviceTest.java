/*
 * Tests GpsDevice's UBX exchange over in-memory pipes. open() is overridden to hand the device one
 * end of two piped streams. A receiver thread plays the device: it reads exactly one frame the app
 * sends, then writes back canned replies. The cases are sending a CFG message and awaiting its
 * acknowledgement, a NAK and a silent link, polling the port configuration through UbxCommands,
 * and reading a version reply that follows an NMEA sentence. Each test calls answer() before the
 * call that writes, and tearDown joins that thread before closing the device.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.audio.UbxCommands;
import app.gnss.ProbeMessage;
import app.gnss.PortConfigMessage;

public class GpsDeviceTest {
    // the device's side of the link
    private PipedInputStream fromApp;
    /**
     * Written by the fake device; the app reads it through appIn.
     */
    private PipedOutputStream toApp;
    private GpsDevice device;
    private Thread receiver;
    /**
     * Set on the receiver thread and read on the test thread; volatile, together with the joins,
     * makes the frame visible to the test.
     */
    private volatile byte[] received;

    @Before
    public void setUp() throws IOException {
        // Each pipe holds 4096 bytes, more than any frame here, so no write blocks waiting for a
        // reader.
        fromApp = new PipedInputStream(4096);
        toApp = new PipedOutputStream();
        final PipedOutputStream appOut = new PipedOutputStream(fromApp);
        final PipedInputStream appIn = new PipedInputStream(toApp, 4096);
        // Only open() is replaced; the rest of GpsDevice runs unchanged over the pipes.
        device = new GpsDevice() {
            @Override
            public boolean open() {
                receiveStream = appIn;
                sendStream = appOut;
                return true;
            }
        };
        assertTrue(device.open());
    }

    @After
    public void tearDown() throws InterruptedException {
        if (receiver != null) {
            // A bounded wait, so a receiver still blocked on a read cannot hang the run.
            receiver.join(2000);
        }
        device.close();
    }

    /**
     * Builds a UBX frame: sync bytes 0xB5 0x62, class, id, little-endian 16-bit length, payload,
     * then two checksum bytes. Example: class 0x05, id 0x01 and an empty payload run a through 5,
     * 6, 6, 6 and b through 5, 11, 17, 23, giving 0x06 0x17.
     */
    private static byte[] frame(int cls, int id, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = (byte) cls;
        f[3] = (byte) id;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int a = 0, b = 0;
        // The checksum covers the class byte through the last payload byte, with both sums kept
        // modulo 256.
        for (int i = 2; i < payload.length + 6; i++) {
            a = (a + (f[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        f[payload.length + 6] = (byte) a;
        f[payload.length + 7] = (byte) b;
        return f;
    }

    // The device reads one frame from the app, then writes the replies (none for a timeout).
    private void answer(final byte[]... replies) {
        // Reads the fixed six-byte head, takes the length from bytes 4 and 5, then reads the
        // payload plus two checksum bytes, so exactly one frame is consumed.
        receiver = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(fromApp);
                byte[] head = new byte[6];
                in.readFully(head);
                int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
                byte[] rest = new byte[length + 2];
                in.readFully(rest);
                // Reassembles the frame as sent, so it can be compared with the app's buffer.
                byte[] all = Arrays.copyOf(head, length + 8);
                System.arraycopy(rest, 0, all, 6, rest.length);
                received = all;
                // Replies go out only after the request has been read in full.
                for (byte[] reply : replies) {
                    toApp.write(reply);
                }
                toApp.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        receiver.start();
    }

    @Test
    public void cfgMessageIsSentAndItsAckAwaited() throws InterruptedException {
        PortConfigMessage cfg = new PortConfigMessage();
        cfg.portId = 1;
        cfg.baudRate = 115200;
        // writeTo fills device.buffer and returns the frame length, which is later used to compare
        // what was sent.
        int size = cfg.writeTo(device.buffer, false);
        // an ACK for another message comes first and does not count
        answer(frame(0x05, 0x01, new byte[] {0x06, 0x01}), frame(0x05, 0x01, new byte[] {0x06, 0x00}));

        // flush(true) sends the frame and waits for the acknowledgement naming class 0x06 id 0x00,
        // so only the second reply makes it succeed.
        assertTrue(device.flush(true));
        receiver.join(2000);
        // The device saw exactly the bytes that writeTo put in the buffer.
        assertArrayEquals(Arrays.copyOf(device.buffer.array(), size), received);
    }

    @Test
    public void nakAndSilenceAreReportedByWaitAck() throws InterruptedException {
        PortConfigMessage cfg = new PortConfigMessage();
        cfg.writeTo(device.buffer, false);
        // A 0x05 0x00 reply naming 0x06 0x00 rejects the message, and flush returns false.
        answer(frame(0x05, 0x00, new byte[] {0x06, 0x00}));
        assertFalse(device.flush(true));
        receiver.join(2000);

        // nothing more comes
        long start = System.currentTimeMillis();
        // With no reply waitAck returns 2, and only after the full 300 ms.
        assertEquals(2, device.waitAck(300));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void portConfigPollIsAnsweredAndParsed() {
        UbxCommands commands = new UbxCommands();
        commands.connection = device;
        ByteBuffer payload = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // Field offsets in the 20-byte port reply: byte 0 port id, int at 8 baud rate, short at 12
        // input protocol mask, bytes 16 and 17 flags and supported functions.
        payload.put(0, (byte) 1).putInt(8, 115200).putShort(12, (short) 0x23).put(16, (byte) 0x18).put(17, (byte) 3);
        answer(frame(0x06, 0x00, payload.array()));

        // Writes the poll, then reads and parses the 0x06 0x00 reply.
        PortConfigMessage response = commands.readPortConfig();

        assertNotNull(response);
        // Byte 4 is the low byte of the length, so the poll goes out with an empty payload.
        assertEquals(0, received[4]);
        assertEquals(1, response.portId);
        assertEquals(115200, response.baudRate);
        assertEquals(0x23, response.inProtoMask);
        assertEquals(0x18, response.flags);
        assertEquals(3, response.supportFunction);
    }

    @Test
    public void monVerReplyGivesTheFirmwareText() {
        // The version payload holds strings at 0 and 30, then two 30-byte extension strings at 40
        // and 70, zero padded.
        byte[] payload = new byte[100];
        byte[][] fields = {"EXT CORE 1.00 (3fda8e)".getBytes(), "00190000".getBytes(),
                "ROM BASE 0x118B2060".getBytes(), "FWVER=HPG 1.32".getBytes()};
        int[] at = {0, 30, 40, 70};
        for (int i = 0; i < fields.length; i++) {
            System.arraycopy(fields[i], 0, payload, at[i], fields[i].length);
        }
        // A text sentence arrives ahead of the binary reply, and poll must skip over it.
        byte[] nmea = "$GNGGA,,,,,,0,00,99.99,,,,,,*56\r\n".getBytes();
        ProbeMessage probe = new ProbeMessage();
        probe.writeTo(device.buffer, true);
        answer(nmea, frame(0x0A, 0x04, payload));

        // flush(false) sends the frame without waiting for an acknowledgement.
        assertTrue(device.flush(false));
        assertTrue(device.poll(probe, 2000));

        assertEquals("EXT CORE 1.00 (3fda8e)", probe.version);
        // The two extension strings are joined with a single space.
        assertEquals("ROM BASE 0x118B2060 FWVER=HPG 1.32", probe.extVersion);
        int p = probe.text.indexOf("FWVER=HPG ");
        assertTrue(p > 0);
        // The four characters after the ten-character "FWVER=HPG " parse as the firmware number.
        assertEquals(1.32f, Float.parseFloat(probe.text.substring(p + 10, p + 14)), 0.0f);
    }
}
