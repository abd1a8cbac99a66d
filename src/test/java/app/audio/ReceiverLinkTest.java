/*
 * Opens a BondedDeviceFinder to the simulated paired receiver, set up at fixed coordinates on a
 * fixed clock, and closes it after each test. One test writes a TimeUpdate frame into the link's
 * buffer and expects flush(true) to return true. The other reads the receiver's NMEA output until
 * an RMC sentence appears and checks the GGA in that text field by field, checksum included.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.gnss.TimeUpdate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import receiver.SimulatedReceiver;

// The receiver link the app's jobs rest on: the service's bonded-device link to the paired
// receiver (the stand-in in stubs/) over its SPP socket.
@RunWith(RobolectricTestRunner.class)
public class ReceiverLinkTest {
    private BondedDeviceFinder link;

    @Before
    public void open() {
        SimulatedReceiver.pair(35.6812345, 139.7671234, 45.678, 4,
                Clock.fixed(Instant.parse("2026-12-16T03:04:05Z"), ZoneOffset.UTC));
        // The link gets the receiver's name and address before open; a failed open fails every
        // test from here.
        link = new BondedDeviceFinder(SimulatedReceiver.NAME);
        link.deviceAddress = SimulatedReceiver.ADDRESS;
        assertTrue(link.open());
    }

    @After
    public void close() {
        link.close();
    }

    @Test
    public void cfgFrameIsAcknowledged() {
        new TimeUpdate().writeTo(link.buffer, false);
        assertTrue(link.flush(true));
    }

    @Test
    public void ggaCarriesThePositionWithItsChecksum() throws Exception {
        InputStream in = link.receiveStream;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Polls byte by byte for up to 5 s, sleeping 5 ms when nothing is available, and stops at
        // the first $GNRMC; the GGA must be in what was read by then.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline && got.toString(StandardCharsets.US_ASCII).indexOf("$GNRMC") < 0) {
            if (in.available() > 0) {
                got.write(in.read());
            } else {
                Thread.sleep(5);
            }
        }
        String text = got.toString(StandardCharsets.US_ASCII);
        int start = text.indexOf("$GNGGA");
        assertTrue(text, start >= 0);
        // The sentence runs from $GNGGA to its CRLF, and splitting only the part before '*' keeps
        // the checksum out of the last field.
        String gga = text.substring(start, text.indexOf("\r\n", start));
        int star = gga.indexOf('*');
        String[] f = gga.substring(0, star).split(",");
        assertEquals("030405.00", f[1]);
        // Latitude is ddmm.mmmmm: 0.6812345 degrees is 40.87407 minutes, so the field is
        // 3540.87407 and dd + mm/60 rebuilds 35.6812345.
        assertEquals(35.6812345, Integer.parseInt(f[2].substring(0, 2)) + Double.parseDouble(f[2].substring(2)) / 60, 1e-8);
        assertEquals("N", f[3]);
        // Longitude has three degree digits: 139 and 0.7671234 * 60 = 46.027404 minutes.
        assertEquals(139.7671234, Integer.parseInt(f[4].substring(0, 3)) + Double.parseDouble(f[4].substring(3)) / 60, 1e-8);
        assertEquals("E", f[5]);
        assertEquals("4", f[6]);
        assertEquals(45.678, Double.parseDouble(f[9]), 1e-9);
        // NMEA's checksum XORs every character after '$' and before '*', and must equal the two
        // upper-case hex digits after '*'.
        int sum = 0;
        for (int i = 1; i < star; i++) {
            sum ^= gga.charAt(i);
        }
        assertEquals(String.format("%02X", sum), gga.substring(star + 1));
    }
}
