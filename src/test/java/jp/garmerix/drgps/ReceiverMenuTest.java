package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import receiver.SimulatedReceiver;

// The receiver menu of the main screen, enabled by the connected receiver's features; hot
// start reaches the receiver as a CFG-RST hot start. The power modes on screen off/on.
@RunWith(RobolectricTestRunner.class)
public class ReceiverMenuTest {
    @Test
    public void hotStartReachesTheReceiver() throws Exception {
        MainActivity activity = ReceiverSession.main(RuntimeEnvironment.getApplication());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(1).isEnabled());

        shadowOf(activity).clickMenuItem(1);
        assertTrue(ReceiverSession.await(() -> !SimulatedReceiver.paired().received(0x06, 0x04).isEmpty()));
        ByteBuffer reset = SimulatedReceiver.paired().received(0x06, 0x04).get(0);
        assertEquals(0, reset.getShort(0));
        assertEquals(2, reset.get(2));
    }

    // The startup settings take firmware 1.13 as newer than 1.3.17: the DMP choice shows and OK
    // gives no firmware error
    @Test
    public void startupSettingsTakeTwoDigitMinorFirmwareAsNewer() throws Exception {
        MainActivity activity = ReceiverSession.main(RuntimeEnvironment.getApplication());
        DrGPSLocationService.getReceiver().firmware.version = "1.13";
        DrGPSLocationService.refreshAndGetState().connection.firmwareVersion = "1.13";
        activity.onOptionsItemSelected(new RoboMenuItem(18));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rbg_dmp).getVisibility());
        ((RadioButton) dialog.findViewById(R.id.rb_startup_user)).setChecked(true);
        ReceiverSession.clickOk();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("Error F/W can not resolved. Please retry again.", ShadowToast.getTextOfLatestToast());
    }

    // The Power page's "lower rate with the screen off" decides what the F9 driver sends as the
    // screen goes off and on: nothing while it is off (its default); once on, NAV-PVT every 20th
    // epoch with the screen off and back to its rate with the screen on.
    @Test
    public void screenOffAndOnFollowThePowerPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = ReceiverSession.main(app);
        int pvt = SimulatedReceiver.outputRate(0x0107);
        screen(app, Intent.ACTION_SCREEN_OFF);
        assertEquals(pvt, SimulatedReceiver.outputRate(0x0107));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_MSG_RATE_SCR_OFF", true).commit();
        activity.onActivityResult(10, Activity.RESULT_OK, null);
        // the main screen reloads the settings and has the receiver configured again
        assertTrue(ReceiverSession.await(() -> DrGPSLocationService.appState.settings.navPending
                && DrGPSLocationService.appState.eventLock.getPendingFlags() == 0));
        screen(app, Intent.ACTION_SCREEN_OFF);
        assertEquals(20, SimulatedReceiver.outputRate(0x0107));
        screen(app, Intent.ACTION_SCREEN_ON);
        assertEquals(pvt, SimulatedReceiver.outputRate(0x0107));
    }

    // An older u-blox model takes the Power page's modes (CFG-PMS power setup) as the screen goes
    // off and on.
    @Test
    public void olderUbloxTakesThePowerPageModesOnScreenOffAndOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_PMS_CFG_POWER_ON", "0").putString("PREF_PMS_CFG_POWER_OFF", "3").commit();
        ReceiverSession.main(app, "DG-PRO1S");
        screen(app, Intent.ACTION_SCREEN_OFF);
        assertEquals(3, lastPowerSetup());
        screen(app, Intent.ACTION_SCREEN_ON);
        assertEquals(0, lastPowerSetup());
    }

    private static int lastPowerSetup() {
        List<ByteBuffer> pms = SimulatedReceiver.paired().received(0x06, 0x86);
        return pms.get(pms.size() - 1).get(1);
    }

    // the screen's broadcast, and the worker done with what it posted
    private static void screen(Application app, String action) throws InterruptedException {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean done = new AtomicBoolean();
        DrGPSLocationService.appState.handler.post(() -> done.set(true));
        assertTrue(ReceiverSession.await(done::get));
    }
}
