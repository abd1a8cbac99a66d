/*
 * Runs the location service under Robolectric against a simulated paired receiver and a local
 * NTRIP caster, with the service set up as an NTRIP base server. The test waits for status state
 * 2, stores a fixed base position and sends request 2048. It then connects to the caster as a
 * client of mount point BASE and polls until the framed RTCM 1005 message for that position
 * arrives. Last, it checks the status texts the service reports.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import caster.NtripCaster;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;

import jp.garmerix.drgps.DrGPSLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import receiver.Rtcm;
import receiver.SimulatedReceiver;

// As base with the NTRIP server settings, the worker feeds the caster's mount point; change
// to base (the fix stored as PREF_TMODE_*, then 2048) makes the receiver a fixed base whose RTCM
// reaches the caster's clients.
@RunWith(RobolectricTestRunner.class)
public class BaseStationTest {
    @Test
    public void changeToBaseSendsTheFixedBasesRtcmToTheCaster() throws Exception {
        // The simulated receiver is placed at the same latitude, longitude and height that later
        // become the stored base position, so the expected 1005 message can be built from these
        // three numbers.
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        // The caster is built with the password that PREF_NTRIP_SRV_PASSWORD gives the server and
        // with the user:pass login the client sends below. Try-with-resources closes it even when
        // an assertion fails.
        try (NtripCaster caster = new NtripCaster("src", Map.of("user", "pass"))) {
            // commit() writes the settings synchronously, so they are in place before the service
            // is created and reads them.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                    .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                    .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).putBoolean("PREF_NTRIP_BASE", true)
                    .putString("PREF_NTRIP_SRV_HOST", "127.0.0.1").putString("PREF_NTRIP_SRV_PORT", "" + caster.port())
                    .putString("PREF_NTRIP_SRV_MOUNTPOINT", "BASE").putString("PREF_NTRIP_SRV_PASSWORD", "src").commit();
            ServiceController<DrGPSLocationService> service = Robolectric.buildService(DrGPSLocationService.class,
                    new Intent("jp.garmerix.DrGPS.START")).create().startCommand(0, 1);
            // The base switch is only sent after the status has reached state 2.
            NtripClientTest.waitFor(() -> DrGPSLocationService.appState.statusInfo.state == 2);
            // what the main screen's change-to-base button stores before it sends 2048
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("PREF_TMODE_LAT", "35.00000000").putString("PREF_TMODE_LON", "139.00000000")
                    .putString("PREF_TMODE_HEIGHT", "50.000").putString("PREF_TMMODE_ANT_HEIGHT", "0")
                    .putBoolean("PREF_SURVEYIN_MODE", false).commit();
            DrGPSLocationService.sendRequest(2048);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), caster.port())) {
                // The client request is an HTTP/1.0 GET of the mount point with Basic
                // authorization. NO_WRAP keeps the encoded credentials on one line, so the header
                // ends with the blank line.
                client.getOutputStream().write(("GET /BASE HTTP/1.0\r\nAuthorization: Basic "
                        + Base64.encodeToString("user:pass".getBytes(), Base64.NO_WRAP) + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                // ISO-8859-1 maps each byte to one char of the same value, so this binary frame
                // can be searched for in the text built one byte per char below.
                String expected = new String(Rtcm.frame(Rtcm.message1005(35.0, 139.0, 50.0)), StandardCharsets.ISO_8859_1);
                StringBuilder received = new StringBuilder();
                InputStream in = client.getInputStream();
                NtripClientTest.waitFor(() -> {
                    try {
                        // Reads only as many bytes as available() reports, so the polled check
                        // does not block on the socket.
                        for (int n = in.available(); n > 0; n--) {
                            received.append((char) in.read());
                        }
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                    // The test requires index > 0 rather than >= 0, because the caster's response
                    // header has to come before the frame.
                    return received.indexOf(expected) > 0;
                });
                assertTrue(received.toString().startsWith("ICY 200 OK"));
            }
            NtripState ntrip = DrGPSLocationService.appState.statusInfo;
            assertEquals("Ntrip server on Android", ntrip.getModeText());
            assertEquals("Running", ntrip.getStateText());
            // The summary must list message 1005 first, the message type that was just relayed to
            // the client.
            assertTrue(ntrip.getMessageSummary().startsWith("St ARP 1005"));
            service.destroy();
        }
    }
}
