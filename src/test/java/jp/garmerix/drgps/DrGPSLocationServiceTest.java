package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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

import receiver.SimulatedReceiver;

// S1/M2/M3: the START action starts the worker, which opens the link to the paired receiver, has
// the driver configure it, reports "connected" (1000) and publishes the receiver's fix.
@RunWith(RobolectricTestRunner.class)
public class DrGPSLocationServiceTest {
    @Test
    public void startConnectsToTheReceiverAndPublishesItsFix() throws Exception {
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).commit();
        ServiceController<DrGPSLocationService> service = Robolectric.buildService(DrGPSLocationService.class,
                new Intent("jp.garmerix.DrGPS.START")).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !DrGPSLocationService.appState.sessionCache.fixed) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(DrGPSLocationService.appState.handler.ready);
        assertEquals(1000, DrGPSLocationService.appState.statusEvent.bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1"));
        assertEquals(35.0, DrGPSLocationService.appState.sessionCache.latitude, 1e-6);
        assertEquals(4, DrGPSLocationService.appState.sessionCache.fixQuality);
        service.destroy();
    }
}
