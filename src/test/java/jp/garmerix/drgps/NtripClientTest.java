package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import caster.NtripCaster;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.Rtcm;
import receiver.SimulatedReceiver;
import start.ServiceHost;

// M10: with the NTRIP client settings pointed at the caster (a server feeding the mount point),
// the NTRIP button on the main screen makes the worker relay the RTCM to the receiver; the NTRIP
// panel shows the mode, endpoint, state and the per-type counts; the button again stops it.
@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {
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
            shadowOf(app).grantPermissions(MainActivity.PERMS);
            DrGPSLocationService service = ServiceHost.bindable(app);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // the host delivers the START the bound screen sends
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if ("jp.garmerix.DrGPS.START".equals(start.getAction())) {
                    service.onStartCommand(start, 0, 1);
                }
            }
            waitFor(() -> ((TextView) activity.findViewById(R.id.txtNtripState)).getText().length() > 0);
            activity.findViewById(R.id.btnServiceControl).performClick();
            long[] epoch = {0};
            waitFor(() -> {
                try {
                    // one burst a second, as a base sends it
                    if (System.currentTimeMillis() - epoch[0] >= 1000) {
                        epoch[0] = System.currentTimeMillis();
                        feed.write(Rtcm.frame(Rtcm.message1005(35.0, 139.0, 50.0)));
                        feed.write(Rtcm.frame(Rtcm.message1230()));
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return SimulatedReceiver.rtcm().received(1230) >= 2
                        && ((TextView) activity.findViewById(R.id.txtNtripMsgRate)).getText().toString().contains("\r\n");
            });
            assertTrue(SimulatedReceiver.rtcm().received(1005) >= 2);
            assertEquals("Ntrip client on Android", ((TextView) activity.findViewById(R.id.txtNtripType)).getText().toString());
            assertEquals("127.0.0.1:" + caster.port(), ((TextView) activity.findViewById(R.id.txtNtripHost)).getText().toString());
            assertEquals("Running", ((TextView) activity.findViewById(R.id.txtNtripState)).getText().toString());
            String counts = ((TextView) activity.findViewById(R.id.txtNtripMsgRate)).getText().toString();
            assertTrue(counts, counts.matches("St ARP 1005  \\([0-9.]+\\)\r\nGLONASS cpb 1230  \\([0-9.]+\\)"));
            activity.findViewById(R.id.btnServiceControl).performClick();
            waitFor(() -> DrGPSLocationService.appState.statusInfo.state == 6);
        }
    }

    // waits up to 90 s (a loaded machine), letting the main looper and the service's clock run meanwhile
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
