package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// R1: the SD-card screen lists the receiver's log files of a tab; a long press and OK deletes one.
@RunWith(RobolectricTestRunner.class)
public class SDFileActivityTest {
    // runs the main looper until the condition holds, at most 20 s
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    // the service started as the main screen starts it, connected to the paired receiver stand-in
    static DrGPSLocationService connect(Application app) throws InterruptedException {
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).commit();
        DrGPSLocationService service = ServiceHost.bindable(app);
        service.onStartCommand(new Intent("jp.garmerix.DrGPS.START"), 0, 1);
        assertTrue(await(() -> DrGPSLocationService.appState.handler != null && DrGPSLocationService.appState.handler.ready));
        return service;
    }

    @Test
    public void listsTheCardsFilesAndDeletesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DrGPSLocationService service = connect(app);
        SimulatedReceiver receiver = SimulatedReceiver.paired();
        receiver.sdCard.put("20261216_030405.nmea", new byte[1500]);
        receiver.sdCard.put("20261216_051200.nmea", new byte[700]);
        receiver.sdCard.put("20261216_030405.ubx", new byte[900]);

        SDFileActivity activity = Robolectric.buildActivity(SDFileActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lstFiles);
        assertTrue(await(() -> list.getAdapter().getCount() == 2));
        assertEquals("SD card: 2 files", activity.getTitle().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        assertEquals(2, receiver.sdCard.size());
        service.onDestroy();
    }
}
