package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import receiver.SimulatedReceiver;
import start.ServiceHost;

// M1 (start) and M2 (Start/Stop) through the launcher screen, with the receiver stand-in paired.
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

    @Test
    public void startListsAndPicksThePairedReceiver() {
        shadowOf(app).grantPermissions(MainActivity.PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner devices = activity.findViewById(R.id.spnDevices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("None", devices.getAdapter().getItem(0));
        assertEquals(SimulatedReceiver.NAME, devices.getAdapter().getItem(1));
        assertEquals(1, devices.getSelectedItemPosition());
    }
}
