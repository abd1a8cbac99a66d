package jp.garmerix.drgps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// Test helper: the receiver stand-in paired and the service connected to it, as from the main screen.
final class ReceiverSession {
    private ReceiverSession() {
    }

    // runs the main looper until the condition holds, at most 120 s (the machine may be busy)
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    static DrGPSLocationService pair(Application app) {
        return pair(app, SimulatedReceiver.NAME);
    }

    // the stand-in paired under this Bluetooth name (its model) and stored as the picked receiver
    static DrGPSLocationService pair(Application app, String name) {
        SimulatedReceiver.pair(name, 35.0, 139.0, 50.0, 4, Clock.systemUTC());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BluetoothPairedName", name)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", name).putBoolean("EULA", true).commit();
        return ServiceHost.bindable(app);
    }

    static void awaitConnected() throws InterruptedException {
        assertTrue(await(() -> DrGPSLocationService.appState.handler != null && DrGPSLocationService.appState.handler.ready));
    }

    // the main screen started and bound; the START it sends is handed to the service as Android does
    static MainActivity main(Application app) throws InterruptedException {
        return main(app, SimulatedReceiver.NAME);
    }

    static MainActivity main(Application app, String name) throws InterruptedException {
        DrGPSLocationService service = pair(app, name);
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if ("jp.garmerix.DrGPS.START".equals(start.getAction())) {
                service.onStartCommand(start, 0, 1);
            }
        }
        awaitConnected();
        // the commands the screen sent on connecting are done
        assertTrue(await(() -> DrGPSLocationService.appState.eventLock.getPendingFlags() == 0));
        return activity;
    }

    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
