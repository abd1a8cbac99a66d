/*
 * Tests that the location service starts against the receiver set up by SimulatedReceiver.pair and
 * publishes the receiver's fix. The first test starts it with the START intent and polls the
 * static appState. The second starts it through DeviceState.reconnect with settings in the extras,
 * then stops it with STOP. Both tests write the paired receiver's name, address and type to the
 * default preferences before starting. appState is static, so whatever a test reads from it
 * depends on what the service last put there.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import androidx.preference.PreferenceManager;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.audio.DeviceState;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// The START action starts the worker, which opens the link to the paired receiver, has
// the driver configure it, reports "connected" (1000) and publishes the receiver's fix.
@RunWith(RobolectricTestRunner.class)
public class DrGPSLocationServiceTest {
    @Test
    public void startConnectsToTheReceiverAndPublishesItsFix() throws Exception {
        // The arguments are latitude 35.0, longitude 139.0, height 50.0 and quality 4; the
        // latitude and fixQuality assertions below expect the first and last back unchanged.
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        // The service picks the receiver to open from these three keys, so they must be written
        // before the start command.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).commit();
        Application app = RuntimeEnvironment.getApplication();
        // Allowing the mock-location app op is what lets the service feed the "gps" test provider,
        // which the last checks read.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // appState is static and can hold an earlier test's state; clearing it means the loop can
        // only see this start's state, but startCommand must have set it again, or the loop's
        // first read throws.
        DrGPSLocationService.appState = null;
        ServiceController<DrGPSLocationService> service = Robolectric.buildService(DrGPSLocationService.class,
                new Intent("jp.garmerix.DrGPS.START")).create().startCommand(0, 1);
        // Polls for up to 20 s. Each pass sleeps 50 ms so the worker thread can run, then advances
        // the main looper by 50 ms so callbacks posted to it are delivered. A timeout only ends
        // the loop, and the assertions that follow then fail.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !DrGPSLocationService.appState.currentFix.fixed) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(DrGPSLocationService.appState.handler.ready);
        assertEquals(1000, DrGPSLocationService.appState.statusEvent.bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1"));
        assertEquals(35.0, DrGPSLocationService.appState.currentFix.latitude, 1e-6);
        assertEquals(4, DrGPSLocationService.appState.currentFix.fixQuality);
        // The fix is Android's location too, as the "gps" test provider's
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The fix reaches the provider through the main looper, so runUntil keeps idling it for up
        // to 5 s instead of checking only once.
        assertTrue(ServiceHost.runUntil(app, () -> locations.getLastKnownLocation("gps") != null, 5000));
        assertEquals(35.0, locations.getLastKnownLocation("gps").getLatitude(), 1e-6);
        service.destroy();
    }

    // The settings' reconnect sends the external action with the PREF_ settings in extras: the
    // known ones are stored and the service starts with them in the foreground (notification 1,
    // with its icon) and connects; STOP ends the link, leaves the foreground and stops the service.
    @Test
    public void externalActionStartsWithItsSettingsAndStopEndsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).putString("PREF_MESURE_RATE", "1").commit();
        DrGPSLocationService service = ServiceHost.bindable(app);
        Bundle extras = new Bundle();
        extras.putString("PREF_MESURE_RATE", "2");
        // An unknown PREF_ key is sent on purpose, to show that only known settings are stored.
        extras.putString("PREF_NOT_A_SETTING", "x");
        DeviceState.reconnect(app, extras);
        // The handler is created by the started service, so it is null until then; the null check
        // keeps the wait from throwing.
        assertTrue(ServiceHost.runUntil(app, () -> DrGPSLocationService.appState.handler != null
                && DrGPSLocationService.appState.handler.ready, 20000));
        assertFalse(prefs.contains("PREF_NOT_A_SETTING"));
        // 500 is 1000 / 2, which follows the extra's rate of "2" and not the stored "1".
        assertEquals(500, DrGPSLocationService.appState.settings.measRate);
        assertTrue(DrGPSLocationService.appState.settings.isAutoMode());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        // startService only queues the intent; deliverStarts hands it to the service, and only
        // after that can the stop state be asserted.
        app.startService(new Intent(app, DrGPSLocationService.class).setAction("jp.garmerix.DrGPS.STOP"));
        ServiceHost.deliverStarts(app);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(DrGPSLocationService.appState.started);
        // The worker's looper thread ends on its own after STOP, so the test waits up to 5 s for
        // it instead of checking at once.
        assertTrue(ServiceHost.runUntil(app, () -> !DrGPSLocationService.appState.handler.getLooper().getThread().isAlive(), 5000));
    }
}
