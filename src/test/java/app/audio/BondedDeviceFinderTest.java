/*
 * Tests a finder for bonded Bluetooth devices under Robolectric, with two shadow devices bonded to
 * the default adapter. One device's name starts with RNBT and the other carries the receiver's
 * name. The first test checks lookup by name and address, then the fallback to the RNBT prefix.
 * The second test opens the shadow serial link and feeds it a framed port-configuration reply. It
 * then checks the decoded port fields and the 8-byte poll that was written out.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.gnss.PortConfigMessage;

@RunWith(RobolectricTestRunner.class)
public class BondedDeviceFinderTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @Before
    public void pairDevices() {
        // This module is the device that the RNBT prefix match finds below.
        BluetoothDevice module = ShadowBluetoothDevice.newInstance("00:06:66:00:00:02");
        shadowOf(module).setName("RNBT-0A1B");
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(receiver).setName("DG-PRO1S-0001");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(module);
        bonded.add(receiver);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    @Test
    public void bondedDeviceIsFoundByNameAndAddressOrByPrefix() {
        BondedDeviceFinder finder = new BondedDeviceFinder("DG-PRO1S-0001");
        finder.deviceAddress = ADDRESS;
        assertEquals(ADDRESS, finder.findDevice().getAddress());
        assertFalse(finder.isRnbtMatched());

        // An address that no bonded device has makes findDevice return null while prefix matching
        // is off.
        finder.deviceAddress = "AA:BB:CC:DD:EE:99";
        assertNull(finder.findDevice());

        // With prefix matching on, the same unmatched address falls back to the RNBT module.
        finder.matchRnbtPrefix = true;
        assertEquals("00:06:66:00:00:02", finder.findDevice().getAddress());
        assertTrue(finder.isRnbtMatched());
    }

    @Test
    public void serialLinkCarriesAPortConfigPoll() throws Exception {
        BondedDeviceFinder finder = new BondedDeviceFinder("DG-PRO1S-0001");
        finder.deviceAddress = ADDRESS;
        assertTrue(finder.open());
        assertTrue(finder.isReady());
        // the receiver's CFG-PRT reply: UART1 at 115200, session flags 0x08
        byte[] reply = {(byte) 0xB5, 0x62, 0x06, 0x00, 20, 0, 1, 0, 0, 0, (byte) 0xC0, 0x08, 0, 0,
                0, (byte) 0xC2, 0x01, 0, 0x07, 0, 0x03, 0, 0x08, 0, 0, 0, 0, 0};
        // UBX checksum: both running sums cover index 2 through 25, which is 24 bytes: class, id,
        // the 2 length bytes and the 20-byte payload.
        int a = 0, b = 0;
        for (int i = 2; i < 26; i++) {
            a = (a + (reply[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        reply[26] = (byte) a;
        reply[27] = (byte) b;
        // Queues the reply as incoming link data before readPortConfig reads it.
        shadowOf(finder.transport).getInputStreamFeeder().write(reply);
        UbxCommands commands = new UbxCommands();
        commands.connection = finder;

        PortConfigMessage port = commands.readPortConfig();

        assertNotNull(port);
        // The payload starts at index 6, so the baud rate is bytes 14..17: 00 C2 01 00, read
        // little-endian as 0x0001C200 = 115200.
        assertEquals(115200, port.baudRate);
        // The flags are bytes 22..23 (08 00), which read as 8.
        assertEquals(8, port.flags);
        InputStream sent = shadowOf(finder.transport).getOutputStreamSink();
        byte[] poll = new byte[8];
        // A poll is a UBX frame with an empty payload: 2 sync bytes, class, id, 2 length bytes and
        // 2 checksum bytes make 8.
        assertEquals(8, sent.read(poll));
        assertEquals(0x06, poll[2]);
        assertEquals(0x00, poll[3]);
        assertEquals(0, poll[4]);
        finder.close();
        assertFalse(finder.isOpen());
    }
}
