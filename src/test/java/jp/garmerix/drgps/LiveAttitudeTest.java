package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garmerix.drgps.view.LevelView;
import receiver.SimulatedReceiver;

// The motion switch brings the receiver's attitude to the compass and the level; a long press
// on the level stores the roll and pitch offsets (4194304) and the level shows them zeroed; the baseline
// switch asks the receiver for NAV-RELPOSNED each epoch, and for none when off.
@RunWith(RobolectricTestRunner.class)
public class LiveAttitudeTest {
    @Test
    public void attitudeMovesTheLevelAndLongPressZeroesIt() throws Exception {
        MainActivity activity = LiveScreen.start(35.6812345, 139.7671234, true);
        Switch motion = activity.motionSwitch;
        assertTrue(ReceiverSession.await(() -> motion.getVisibility() == View.VISIBLE));
        motion.performClick();
        LevelView level = activity.findViewById(R.id.levelView);
        assertTrue(ReceiverSession.await(() -> activity.statusViews.rollView.getText().toString().startsWith("R:1.")));
        assertTrue(level.bubbleX > level.centerX);
        assertEquals(Color.WHITE, level.bubbleColor);

        level.performLongClick();
        assertEquals(-1.2, Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("PREF_ROLL_OFFSET", "")), 0.1);
        assertTrue(ReceiverSession.await(() -> level.bubbleColor == Color.GREEN));
        assertEquals(level.centerX, level.bubbleX, level.scale * 0.05);

        Switch baseline = activity.baselineSwitch;
        assertTrue(ReceiverSession.await(() -> baseline.getVisibility() == View.VISIBLE));
        // each tap waits until the service has applied the last command (one given meanwhile is dropped)
        assertTrue(ReceiverSession.await(() -> DrGPSLocationService.appState.eventLock.getPendingFlags() == 0));
        baseline.performClick();
        assertTrue(ReceiverSession.await(() -> SimulatedReceiver.outputRate(0x013C) == 1));
        assertTrue(ReceiverSession.await(() -> DrGPSLocationService.appState.eventLock.getPendingFlags() == 0));
        baseline.performClick();
        assertTrue(ReceiverSession.await(() -> SimulatedReceiver.outputRate(0x013C) == 0));
    }
}
