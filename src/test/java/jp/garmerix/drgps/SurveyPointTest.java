package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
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

import app.audio.SurveySession;
import app.gnss.DisplayState;
import app.survey.SurveySettings;
import gpx.GpxWaypoint;
import gpx.WayPointList;
import receiver.SimulatedReceiver;
import start.ServiceHost;

// With the receiver stand-in connected, the add-point button's dialog averages 3 s of fixes
// into a point appended to the session's GPX file.
@RunWith(RobolectricTestRunner.class)
public class SurveyPointTest {
    /**
     * Unlike ReceiverSession.await, this returns nothing, and callers assert afterwards. Each 50
     * ms sleep lets worker threads post, and the looper is then advanced by the same 50 ms to run
     * what they posted.
     */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    // The main screen bound to the service, which the START action connects to the stand-in.
    static MainActivity connectedMainScreen(int quality) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedReceiver.pair(35.0, 139.0, 50.0, quality, Clock.systemUTC());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BluetoothPairedName", SimulatedReceiver.NAME)
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString("PREF_RECEIVER_TYPE", SimulatedReceiver.NAME).putBoolean("EULA", true).commit();
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        DrGPSLocationService service = ServiceHost.bindable(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first started service intent is handed over as it is, without the action check
        // ReceiverSession.main makes.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Up to 20 s for a fix. On timeout the screen is still returned, and the caller's own
        // checks fail later.
        waitFor(() -> DrGPSLocationService.appState.currentFix.fixed, 20000);
        return activity;
    }

    @Test
    public void addedPointIsTheAverageOfTheFixes() throws Exception {
        MainActivity activity = connectedMainScreen(1);
        activity.findViewById(R.id.fab).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.waypointName)).setText("P7");
        ((EditText) dialog.findViewById(R.id.timesec)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SurveySettings session = new SurveySettings(null);
        session.load(activity);
        String path = SurveySettings.buildGpxFileName(activity, session.session);
        // The activity clears wayPointDialog once the point is saved, so the file is only read
        // after that.
        waitFor(() -> activity.wayPointDialog == null, 15000);
        WayPointList list = new WayPointList();
        list.load(path, false);
        assertEquals(1, list.size());
        GpxWaypoint point = (GpxWaypoint) list.get(0);
        assertEquals("P7", point.name);
        // the stand-in's antenna creeps round its circle by a few mm a second
        assertEquals(35.0, point.latitude, 1e-6);
        assertEquals(139.0, point.longitude, 1e-6);
        assertEquals(3, point.epochs);
        assertTrue(new File(path).getName().endsWith("_wpt.gpx"));
        // addingPoint is cleared after the dialog goes, so it gets up to 2 s more.
        waitFor(() -> !activity.addingPoint, 2000);
        assertFalse(activity.addingPoint);
    }

    // An average without a sample limit goes on past its slots while the fix stays RTK-fixed.
    @Test
    public void unlimitedAverageGoesOnPastItsSlots() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NAVI_AVG_SEC", 3).commit();
        SurveySession average = new SurveySession(app, 1000, 15, true, 0f, "HPG 1.32");
        DisplayState fix = new DisplayState();
        // GGA quality 4 is an RTK-fixed solution, so every epoch counts toward the average.
        fix.fixQuality = 4;
        fix.latitude = 35.0;
        fix.longitude = 139.0;
        for (int s = 0; s < 10; s++) {
            // Ten epochs one second apart, more than the 3 s set in NAVI_AVG_SEC.
            fix.time = 1700000000000L + s * 1000L;
            // -1 from addEpoch is taken as "still averaging": no epoch here ends the average.
            assertEquals(-1, average.addEpoch(fix));
        }
        assertFalse(average.finished);
    }
}
