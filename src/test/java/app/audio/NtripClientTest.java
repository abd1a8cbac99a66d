package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import caster.NtripCaster;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.gnss.DisplayState;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import receiver.Rtcm;
import receiver.SimulatedReceiver;
import start.ServiceHost;

// With the NTRIP client settings pointed at the caster, the main screen's NTRIP switch shows
// the panel and its button's start (524288) makes the worker send the fix as GGA and relay the
// mount point's RTCM to the receiver, counted by type as the NTRIP panel shows them; its stop
// (32768) closes the connection and the panel then offers the start again.
@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {
    // each test's service reads its own test's settings (the state outlives a service in a process)
    @Before
    public void newProcess() {
        DrGPSLocationService.appState = null;
    }

    @Test
    public void ntripButtonRelaysTheCastersRtcmToTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        try (NtripCaster caster = new NtripCaster("src", Map.of("user", "pass"));
             Socket base = new Socket(InetAddress.getLoopbackAddress(), caster.port())) {
            OutputStream feed = base.getOutputStream();
            feed.write("SOURCE src /MP\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            base.getInputStream().read(new byte[12]);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                    .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                    .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).putBoolean("EULA", true)
                    .putString("PREF_NTRIP_HOST", "127.0.0.1").putString("PREF_NTRIP_PORT", "" + caster.port())
                    .putString("PREF_NTRIP_MOUNTPOINT", "MP").putString("PREF_NTRIP_USER", "user")
                    .putString("PREF_NTRIP_PASSWORD", "pass").commit();
            ServiceHost.bindable(app);
            shadowOf(app).grantPermissions(MainActivity.PERMS);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View rows = activity.findViewById(R.id.lyNtrip);
            View button = activity.findViewById(R.id.btnServiceControl);
            Switch ntripSwitch = activity.findViewById(R.id.swNtrip);
            // connected (the screen's connect commands applied) with the switch off: its row shows,
            // the rows below it do not
            assertTrue(ServiceHost.runUntil(app, () -> DrGPSLocationService.appState != null
                    && DrGPSLocationService.appState.handler != null && DrGPSLocationService.appState.handler.ready
                    && DrGPSLocationService.appState.eventLock.getPendingFlags() == 0
                    && rows.getVisibility() == View.GONE, 120000));
            assertTrue(ntripSwitch.isShown() && button.isShown());
            ntripSwitch.performClick();
            assertTrue(rows.isShown());
            button.performClick();
            assertTrue(ServiceHost.runUntil(app, () -> {
                try {
                    feed.write(Rtcm.frame(Rtcm.message1005(35.0, 139.0, 50.0)));
                    feed.write(Rtcm.frame(Rtcm.message1230()));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                // the client may connect between a round's two frames, so both counts are waited for
                return SimulatedReceiver.rtcm().received(1230) >= 2 && SimulatedReceiver.rtcm().received(1005) >= 2;
            }, 120000));
            NtripState ntrip = DrGPSLocationService.appState.statusInfo;
            assertTrue(SimulatedReceiver.rtcm().received(1005) >= 2);
            assertEquals("Running", ntrip.getStateText());
            assertEquals("Ntrip client on Android", ntrip.getModeText());
            String summary = ntrip.getMessageSummary();
            assertTrue(summary, summary.contains("St ARP 1005  (") && summary.contains("GLONASS cpb 1230  ("));
            // the GGA the caster got: the fix's UTC time, quality, satellites and HDOP
            String[] gga = caster.lastGga.split(",");
            DisplayState fix = DrGPSLocationService.appState.currentFix;
            int hhmmss = Integer.parseInt(gga[1].substring(0, 6));
            long sent = hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
            long late = Math.floorMod(System.currentTimeMillis() / 1000 - sent, 86400L);
            assertTrue(caster.lastGga, late < 60 && gga[6].equals("4") && Integer.parseInt(gga[7]) == fix.satellites);
            assertEquals(fix.hdop, Float.parseFloat(gga[8]), 0.01);
            // the pause stops the client; some 2 s later the panel shows it stopped, with its start button
            button.performClick();
            assertTrue(ServiceHost.runUntil(app, () -> button.isShown()
                    && Integer.valueOf(android.R.drawable.ic_media_play).equals(button.getTag()), 8000));
            assertEquals(6, ntrip.state);
        }
    }

    // The client on the receiver: its status comes from the receiver, and the switch's stop clears
    // the receiver's NTRIP profile, so it reports no more.
    @Test
    public void ntripStopEndsTheReceiversOwnClient() throws Exception {
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).putString("PREF_NTRIP_CLIENT_HOST_TYPE", "2")
                .putString("PREF_NTRIP_HOST", "ntrip1.caster.example").putString("PREF_WIFI_SSID", "site").commit();
        ServiceController<DrGPSLocationService> service = Robolectric.buildService(DrGPSLocationService.class,
                new Intent("jp.garmerix.DrGPS.START")).create().startCommand(0, 1);
        NtripState ntrip = DrGPSLocationService.appState.statusInfo;
        DrGPSLocationService.sendRequest(524288);
        waitFor(() -> ntrip.state == 5 && ntrip.getModeText().equals("Ntrip client on receiver"));
        DrGPSLocationService.sendRequest(32768);
        waitFor(() -> ntrip.state == 6);
        Thread.sleep(2500);
        assertEquals(6, ntrip.state);
        service.destroy();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
