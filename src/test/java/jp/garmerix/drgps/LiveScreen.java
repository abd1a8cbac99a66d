/*
 * Brings up a main screen connected to the receiver set up by SimulatedReceiver.pair at the given
 * position. It writes the pairing preferences, prepares the service for binding, builds the main
 * screen, then hands that screen's START request to the service and waits for the connection.
 */
package jp.garmerix.drgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import java.time.Clock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// ReceiverSession.main with the receiver stand-in at this position (and reporting a rover
// configured before, when rover): the main screen started, bound and connected.
final class LiveScreen {
    static MainActivity start(double lat, double lon, boolean rover) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Height 45.678 and quality 4 apply to every caller; only the position varies.
        SimulatedReceiver.pair(lat, lon, 45.678, 4, Clock.systemUTC());
        if (rover) {
            SimulatedReceiver.runningAsRover();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).putBoolean("EULA", true).commit();
        DrGPSLocationService service = ServiceHost.bindable(app);
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting the screen up asks for the service to be started; this waits until that request
        // is queued.
        ReceiverSession.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start;
        // Robolectric only records startService calls, so every queued intent is drained and just
        // START is passed to the service by hand.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if ("jp.garmerix.DrGPS.START".equals(start.getAction())) {
                service.onStartCommand(start, 0, 1);
            }
        }
        // Returns only once the receiver is connected, so callers can wait on live data right
        // away.
        ReceiverSession.awaitConnected();
        return activity;
    }
}
