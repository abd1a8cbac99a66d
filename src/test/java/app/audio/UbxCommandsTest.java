/*
 * Checks two UbxCommands builders against a DeviceState filled in by hand, with no receiver.
 * buildConfigMessage packs network, caster, initial position and TCP server settings into a
 * NetworkProfileMessage. sendNavSettings writes a frame to the connection's send stream, and the
 * test reads its flag and option bytes at fixed offsets.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import app.gnss.NetworkProfileMessage;
import bluetooth.GpsDevice;

public class UbxCommandsTest {
    /**
     * Reads a fixed-size, zero-padded field up to its first zero byte, or to its end if there is
     * none, decoding with the platform charset.
     */
    private static String text(byte[] field) {
        int end = 0;
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end);
    }

    @Test
    public void networkProfileCarriesStaticAddressServerAndInitPosition() {
        UbxCommands commands = new UbxCommands();
        commands.settings = new DeviceState();
        DeviceState s = commands.settings;
        s.config.network.name = "field-ap";
        s.config.network.dhcp = false;
        s.config.network.ipAddress = "192.168.4.20";
        s.config.network.gateway = "192.168.4.1";
        s.config.network.netmask = "255.255.255.0";
        s.serverSettings.skipLookup = true;
        s.serverSettings.host = "caster.example";
        s.serverSettings.port = 2101;
        s.serverSettings.mountPoint = "MP1";
        // 35.5 N and 139.25 W should appear as 3530.00000,N and 13915.00000,W: 0.5 and 0.25
        // degrees are 30 and 15 minutes, and the sign becomes the hemisphere letter.
        s.nav.latitude = 35.5;
        s.nav.longitude = -139.25;
        s.nav.altitude = 40.0;
        s.config.tcpServer.address = "10.0.0.2";
        s.config.tcpServer.port = 9000;

        NetworkProfileMessage m = commands.buildConfigMessage(2 | 2048);

        assertEquals("field-ap", text(m.networkName));
        assertEquals(0xC0A80414, m.ipAddress);
        assertEquals(0xFFFFFF00, m.netmask);
        assertEquals("caster.example", text(m.host));
        assertEquals(2101, m.port);
        assertEquals("MP1", text(m.mountPoint));
        String gga = text(m.initData);
        // Only the start is checked: time 000000.00, the position, and quality 1.
        assertTrue(gga, gga.startsWith("$GPGGA,000000.00,3530.00000,N,13915.00000,W,1,"));
        assertEquals("10.0.0.2", text(m.serverAddress));
        assertEquals(9000, m.serverPort);
        assertEquals(2 | 2048, m.flags);
    }

    @Test
    public void navSettingsMapNavFlagsToOptions() {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // An in-memory GpsDevice: open gives an empty receive stream and keeps every sent byte in
        // the buffer the test reads.
        GpsDevice device = new GpsDevice() {
            @Override
            public boolean open() {
                receiveStream = new ByteArrayInputStream(new byte[0]);
                sendStream = sent;
                return true;
            }
        };
        device.open();
        device.readTimeout = 0;
        UbxCommands commands = new UbxCommands();
        commands.connection = device;
        commands.settings = new DeviceState();
        commands.settings.navFlags = 4 | 0x20 | 0x40;

        // While commands.enabled is false, sendNavSettings returns 0 and sends nothing.
        assertEquals(0, commands.sendNavSettings(0, false));
        assertEquals(0, sent.size());

        commands.enabled = true;
        // Once enabled, it returns 1 for one frame; offset 6 is the payload's start, after a UBX
        // frame's two sync bytes, class, id and two-byte length.
        assertEquals(1, commands.sendNavSettings(2, true));
        byte[] frame = sent.toByteArray();
        // flags: assistance bit and the caller's bits; options: 4 -> 1, 0x20 -> 8, 0x40 -> 16
        assertEquals(1 | 2, frame[6 + 1]);
        assertEquals(1 | 8 | 16, frame[6 + 4]);

        sent.reset();
        // In server mode the flag byte is 0 even though true is passed again, and navFlags 0x80
        // maps to option 64.
        commands.settings.serverSettings.serverMode = true;
        commands.settings.navFlags = 0x80;
        commands.sendNavSettings(0, true);
        frame = sent.toByteArray();
        assertEquals(0, frame[6 + 1]);
        assertEquals(64, frame[6 + 4]);
    }
}
