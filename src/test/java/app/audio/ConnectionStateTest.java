package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import caster.NtripCaster;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The caster's refusals reach the NTRIP panel as the errors the code names, and a retry waits.
@RunWith(RobolectricTestRunner.class)
public class ConnectionStateTest {
    @Test
    public void casterRefusalsNameTheirError() throws Exception {
        String gga = "$GPGGA,000000.00,3500.00000,N,13900.00000,E,1,12,1.0,50.000,M,0.000,M,,*5C\r\n";
        try (NtripCaster caster = new NtripCaster("src", Map.of("user", "pass"));
             Socket base = new Socket(InetAddress.getLoopbackAddress(), caster.port())) {
            base.getOutputStream().write("SOURCE src /MP\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            base.getInputStream().read(new byte[12]);
            NtripState status = new NtripState();
            ConnectionState ntrip = new ConnectionState(status);

            assertFalse(ntrip.open("127.0.0.1", caster.port(), "MP", "user", "wrong", gga));
            assertEquals("401 not authorized", status.statusText);
            assertEquals("Wait for retry", status.getStateText());

            assertFalse(ntrip.open("127.0.0.1", caster.port(), "NONE", "user", "pass", gga));
            assertEquals("Bad mount point", status.statusText);

            assertFalse(ntrip.openServer("127.0.0.1", caster.port(), "BASE", "wrong"));
            assertEquals("401 not authorized", status.statusText);

            assertFalse(ntrip.openServer("127.0.0.1", caster.port(), "MP", "src"));
            assertEquals("Bad mount point", status.statusText);
        }
    }
}
