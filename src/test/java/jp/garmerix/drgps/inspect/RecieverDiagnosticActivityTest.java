package jp.garmerix.drgps.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.inspect.receiver.ResultClient;
import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;
import receiver.SimulatedReceiver;
import resultserver.ResultServer;
import start.ServiceHost;

// The factory menu's Receiver Diagnostic runs its checks on the receiver stand-in through the
// location service and sends its record to the result server: the fix type, the message rate in
// the graph and the record, the files on the receiver's SD card.
@RunWith(RobolectricTestRunner.class)
public class RecieverDiagnosticActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DrGPSLocationService service;

    // the host hands the screen's service intents to the service, as Android does
    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                service.onStartCommand(start, 0, 1);
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void runMarksFixAndIntervalAndSendsTheRecordThenASilentReceiverFailsTheInterval() throws Exception {
        ResultServer server = new ResultServer();
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("FACTORY_MODE", true)
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME)
                .putString(ResultClient.PREF_URL, server.url()).putString("PREF_MESURE_RATE", "10")
                // the receiver's own NTRIP client, on its Wi-Fi, at the inspection caster
                .putString("PREF_NTRIP_CLIENT_HOST_TYPE", "2").putString("PREF_NTRIP_HOST", "ntrip1.caster.example")
                .putString("PREF_WIFI_SSID", "factory").commit();
        for (String name : new String[] {"a.txt", "b.txt", "c.ubx"}) {
            SimulatedReceiver.paired().sdCard.put(name, new byte[16]);
        }
        service = ServiceHost.bindable(app);
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(30);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RecieverDiagnosticActivity.class.getName(), opened.getComponent().getClassName());
        while (shadowOf(app).getNextStartedService() != null) {
            // the main screen's own service start is not this run's
        }

        RecieverDiagnosticActivity diag = Robolectric.buildActivity(RecieverDiagnosticActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(diag.serviceBound);
        diag.startButton.performClick();
        until(() -> diag.fixText.getCurrentTextColor() == Color.GREEN);
        assertEquals("3D-Fix", diag.fixText.getText().toString());
        assertEquals("Inspecting ...", diag.messageText.getText().toString());
        until(() -> diag.filesText.getText().toString().endsWith(" Files"));
        assertEquals("3 Files", diag.filesText.getText().toString());
        assertTrue(diag.msgGraph.sample.stream().anyMatch(rate -> rate >= 8));

        // the receiver's NTRIP client status counts the correction messages: past 118 the next fix
        // marks the interval step OK, 120 ends the run (record: fix, interval and NTRIP OK)
        until(() -> !server.records().isEmpty());
        String record = server.records().get(0);
        assertTrue(record.startsWith(SimulatedReceiver.ADDRESS + ",0, ,1,"));
        assertTrue(Integer.parseInt(record.replaceAll(".*,BT Msgs (\\d+),.*", "$1")) > 0);
        assertEquals(0xC1, Integer.parseInt(record.substring(record.lastIndexOf(',') + 1)) & 0xC1);

        // the next unit's run starts by itself; a receiver that falls silent fails the interval step
        until(() -> diag.intervalText.getText().toString().startsWith("Interval"));
        SimulatedReceiver.silence();
        until(() -> diag.startButton.isEnabled());
        assertTrue(diag.intervalText.getText().toString().startsWith("Error"));
        assertEquals(Color.RED, diag.intervalText.getCurrentTextColor());
        assertEquals(1, server.records().size());
        server.stop();
    }
}
