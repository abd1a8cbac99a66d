package jp.garmerix.drgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// The main screen started as a user starts it, with the receiver stand-in paired at this position
// and the service's START (sent by the screen's binding) handed to the service as Android does.
final class LiveScreen {
    static MainActivity start(double lat, double lon, boolean rover) {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedReceiver.pair(lat, lon, 45.678, 4, Clock.systemUTC());
        if (rover) {
            SimulatedReceiver.runningAsRover();
        }
        // the receiver picked before, as the device list stores it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).commit();
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        DrGPSLocationService service = ServiceHost.bindable(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        service.onStartCommand(start, 0, 1);
        return activity;
    }

    // runs the main looper until the condition holds (the worker posts from its own thread)
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }
}
