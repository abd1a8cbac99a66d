package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.Permission;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// The first start, Start/Stop, exit and a refused mock location through the launcher screen, with the receiver stand-in paired.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void pair() {
        app = RuntimeEnvironment.getApplication();
        SimulatedReceiver.pair(35.6812345, 139.7671234, 45.678, 4,
                Clock.fixed(Instant.parse("2026-12-16T03:04:05Z"), ZoneOffset.UTC));
        ServiceHost.bindable(app);
    }

    // The first start asks the permissions; their answer brings the EULA, which once agreed
    // shows no more; the device list holds the paired receiver, picked and stored.
    @Test
    public void firstStartAsksPermissionsShowsTheEulaOnceAndPicksTheReceiver() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        Spinner devices = activity.findViewById(R.id.spnDevices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals(SimulatedReceiver.NAME, devices.getSelectedItem());
        assertEquals(SimulatedReceiver.NAME, PreferenceManager.getDefaultSharedPreferences(app).getString("BluetoothPairedName", ""));
    }

    // The first start with FACTORY_BLE_USE: the device list comes from a BLE scan; an advertising receiver of a
    // known model is offered, and when the scan ends it is picked and stored as a BLE receiver.
    @Test
    public void bleScanOffersTheAdvertisingReceiverAndStoresItAsBle() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FACTORY_BLE_USE", true).commit();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("24:4C:AB:00:00:01");
        shadowOf(device).setName(SimulatedReceiver.NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, 0L));
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner devices = activity.findViewById(R.id.spnDevices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals(SimulatedReceiver.NAME, devices.getAdapter().getItem(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(SimulatedReceiver.NAME, devices.getSelectedItem());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("24:4C:AB:00:00:01", prefs.getString("BluetoothPairedAddress", ""));
        assertTrue(prefs.getBoolean("BluetoothPairedIsBLE", false));
    }

    private MainActivity connect() throws Exception {
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.txtBtStatus);
        activity.findViewById(R.id.start_button).performClick();
        assertTrue(ServiceHost.runUntil(app, () -> "Connected".equals(status.getText().toString()), 20000));
        // the commands the screen sends on connecting are done (the service posts one status object)
        assertTrue(ServiceHost.runUntil(app, () -> DrGPSLocationService.appState.eventLock.getPendingFlags() == 0, 15000));
        return activity;
    }

    // Pairs the stand-in under this model's name, connects it from the main screen and waits for its
    // position on the panel.
    private MainActivity connectShowingPosition(String name, int quality) throws Exception {
        SimulatedReceiver.pair(name, 35.6812345, 139.7671234, 45.678, quality,
                Clock.fixed(Instant.parse("2026-12-16T03:04:05Z"), ZoneOffset.UTC));
        MainActivity activity = connect();
        TextView latitude = activity.statusViews.latitudeView;
        assertTrue(ServiceHost.runUntil(app, () -> latitude.getText().toString().startsWith("35.68123"), 15000));
        assertEquals(35.6812345, Double.parseDouble(latitude.getText().toString()), 1e-6);
        assertEquals(139.7671234, Double.parseDouble(activity.statusViews.longitudeView.getText().toString()), 1e-6);
        return activity;
    }

    // Stop ends the session: the status shows it disconnected, the service ends, Start returns.
    private void stop(MainActivity activity) throws Exception {
        Button button = activity.findViewById(R.id.start_button);
        button.performClick();
        TextView status = activity.findViewById(R.id.txtBtStatus);
        assertTrue(ServiceHost.runUntil(app, () -> "Disconnected".equals(status.getText().toString()), 15000));
        assertFalse(DrGPSLocationService.appState.started);
        assertEquals("Start", button.getText().toString());
    }

    // Start binds and starts the service, which opens the link to the picked receiver and has
    // its driver configure it: the status shows it connected. Stop ends the service; Start returns.
    @Test
    public void startConnectsToThePickedReceiverAndStopEndsIt() throws Exception {
        MainActivity activity = connect();
        Button button = activity.findViewById(R.id.start_button);
        assertEquals("Stop", button.getText().toString());
        assertTrue(button.isShown());
        assertTrue(DrGPSLocationService.appState.handler.ready);
        stop(activity);
    }

    // Connecting an older u-blox model: Start has GpsConfigurator configure it (output rates by CFG-MSG,
    // as it takes no CFG-VALSET) and the panel shows its position; Stop ends it. (Without an SD
    // card it is offered no SD log.)
    @Test
    public void startConnectsToAnOlderUbloxReceiverAndShowsItsPosition() throws Exception {
        MainActivity activity = connectShowingPosition("DG-PRO1S", 1);
        assertEquals(1, SimulatedReceiver.outputRate(0x0107));
        // it has no SD card: the SD log row stays hidden
        assertEquals(View.GONE, activity.findViewById(R.id.lyLogSD).getVisibility());
        stop(activity);
    }

    // Connecting the D9 family: a receiver of a D9 model (RZS.D), picked on the main screen, is set up by
    // its text-command driver: the status shows it connected, and the panel its position from the
    // NMEA streams the driver switched on; Stop ends it.
    @Test
    public void startConnectsToAD9ModelAndShowsItsPosition() throws Exception {
        stop(connectShowingPosition("RZS.D-0123", 4));
    }

    // Connecting, its error path: the stored receiver is unpaired before Start: the service finds no such bonded
    // device (1002), the screen says so and never shows it connected; Stop still ends the session.
    @Test
    public void startWithTheStoredReceiverUnpairedSaysNoPairedDevice() throws Exception {
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        Button button = activity.findViewById(R.id.start_button);
        button.performClick();
        String text = app.getString(R.string.app_title) + " No paired device";
        TextView status = activity.findViewById(R.id.txtBtStatus);
        assertTrue(ServiceHost.runUntil(app, () -> activity.findViewById(R.id.snackbar_text) != null
                && text.equals(((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString()), 15000));
        ServiceHost.runUntil(app, () -> "Connected".equals(status.getText().toString()), 4000);
        assertEquals("Connecting...", status.getText().toString());
        button.performClick();
        assertTrue(ServiceHost.runUntil(app, () -> "Disconnected".equals(status.getText().toString()), 15000));
        assertEquals("Start", button.getText().toString());
    }

    // Exit from the menu while connected: the service ends the link and stops, then the app ends.
    @Test
    public void exitEndsTheServiceThenTheApp() throws Exception {
        MainActivity activity = connect();
        shadowOf(activity).clickMenuItem(15);
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ServiceHost.runUntil(app, () -> false, 15000);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(host);
        }
        assertFalse(DrGPSLocationService.appState.started);
        assertTrue(activity.dmpRequested);
    }

    // While the app is not the mock location app, its fixes fail as mock locations (100): the
    // dialog says so, and its OK opens the developer settings.
    @Test
    public void refusedMockLocationShowsItsDialog() throws Exception {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = connect();
        String text = app.getString(R.string.error_mock_permission);
        assertTrue(ServiceHost.runUntil(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
