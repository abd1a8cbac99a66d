package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.SimulatedReceiver;

// The satellite list shows the receiver's satellites (NAV-SAT: used/tracked/visible above the mask); the
// satellites switch turns the receiver's NAV-SAT output off and on. The receiver panel's update rate
// follows the receiver's epochs (5 Hz measurement rate).
@RunWith(RobolectricTestRunner.class)
public class LiveSatellitesTest {
    @Test
    public void satellitesSwitchTurnsTheStreamOffAndOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_MESURE_RATE", "5").commit();
        MainActivity activity = LiveScreen.start(35.6812345, 139.7671234, false);
        ListView list = activity.findViewById(R.id.lstSatellites);
        assertTrue(ReceiverSession.await(() -> list.getCount() == 4 && gps(list).equals("GPS 7/8/7")));
        assertEquals(View.VISIBLE, activity.satellitesLayout.getVisibility());
        TextView rate = activity.receiverPanel.updateRateText;
        assertTrue(ReceiverSession.await(() -> rate.getText().toString().matches("[45]Hz")));
        Switch satellites = activity.findViewById(R.id.swSatellites);
        satellites.performClick();
        assertTrue(ReceiverSession.await(() -> SimulatedReceiver.outputRate(0x0135) == 0));
        // the service has applied the command (one given meanwhile is dropped, as a user's would be)
        assertTrue(ReceiverSession.await(() -> DrGPSLocationService.appState.eventLock.getPendingFlags() == 0));
        satellites.performClick();
        assertTrue(ReceiverSession.await(() -> SimulatedReceiver.outputRate(0x0135) == 1));
    }

    private static String gps(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }
}
