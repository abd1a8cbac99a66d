/*
 * Drives NtripConnection and NtripState directly, with no service or screen. One test starts a
 * local caster whose base socket holds mount point MP, then checks that each refused client or
 * server login returns false and leaves a named error in the shared NtripState. The other two
 * tests feed NtripState's message counter and its applyStatus, and check when the RTCM table
 * starts over.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.gnss.NtripStatusData;
import app.gnss.RtcmMessageStat;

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
public class NtripConnectionTest {
    @Test
    public void casterRefusalsNameTheirError() throws Exception {
        // The same GGA sentence goes with each client open; the assertions look only at the
        // caster's replies.
        String gga = "$GPGGA,000000.00,3500.00000,N,13900.00000,E,1,12,1.0,50.000,M,0.000,M,,*5C\r\n";
        try (NtripCaster caster = new NtripCaster("src", Map.of("user", "pass"));
             Socket base = new Socket(InetAddress.getLoopbackAddress(), caster.port())) {
            // The base registers as source on MP with password src, and the read waits for the
            // start of the caster's reply, so MP exists before any client tries it.
            base.getOutputStream().write("SOURCE src /MP\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            base.getInputStream().read(new byte[12]);
            // One NtripState is shared by all four attempts, so each assertion sees only the text
            // left by the latest one.
            NtripState status = new NtripState();
            NtripConnection ntrip = new NtripConnection(status);

            // Right mount point, wrong password: the state names the error and also moves to
            // waiting for a retry.
            assertFalse(ntrip.open("127.0.0.1", caster.port(), "MP", "user", "wrong", gga));
            assertEquals("401 not authorized", status.statusText);
            assertEquals("Wait for retry", status.getStateText());

            // Correct credentials on a mount point with no source give a different error than the
            // bad password, so the two refusals can be told apart.
            assertFalse(ntrip.open("127.0.0.1", caster.port(), "NONE", "user", "pass", gga));
            assertEquals("Bad mount point", status.statusText);

            assertFalse(ntrip.openServer("127.0.0.1", caster.port(), "BASE", "wrong"));
            assertEquals("401 not authorized", status.statusText);

            // The right source password on MP, which the base socket already feeds, is refused as
            // a bad mount point.
            assertFalse(ntrip.openServer("127.0.0.1", caster.port(), "MP", "src"));
            assertEquals("Bad mount point", status.statusText);
        }
    }

    // RTCM messages counted on the phone: the first one of a fresh state, and the first one after
    // the receiver's own client reported its table, each start the table with that message.
    @Test
    public void firstLocalMessageTakesTheFirstSlot() {
        NtripState status = new NtripState();
        // A fresh state has an empty table, so type 1005 takes slot 0 and the count becomes 1.
        status.countMessage(1005, 20);
        assertEquals(1, status.messageCount);
        assertEquals(1005, status.messages[0].code);
    }

    @Test
    public void localMessagesAfterTheReceiversStatusStartAFreshTable() {
        NtripState status = new NtripState();
        // The report a receiver's own client would give: mode 0x11 and two rows, types 1074 and
        // 1084 (1074 + 10 * i), each with value 3.
        NtripStatusData remote = new NtripStatusData();
        remote.mode = 0x11;
        remote.messageCount = 2;
        for (int i = 0; i < 2; i++) {
            remote.messages[i] = new RtcmMessageStat();
            remote.messages[i].code = (short) (1074 + 10 * i);
            remote.messages[i].value = 3;
        }
        status.applyStatus(remote);
        assertEquals("Ntrip client on receiver", status.getModeText());

        // A locally counted 1077 does not become a third row after the receiver's two; the table
        // restarts with 1077 alone, its value 1 rather than the remote rows' 3, and the mode text
        // returns to the phone's client.
        status.countMessage(1077, 100);
        assertEquals(1, status.messageCount);
        assertEquals(1077, status.messages[0].code);
        assertEquals(1, status.messages[0].value);
        assertEquals("Ntrip client on Android", status.getModeText());
    }
}
