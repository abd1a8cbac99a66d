package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.view.menu.MenuBuilder;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.SimulatedReceiver;

// M13: the receiver menu of the main screen, enabled by the connected receiver's features; hot
// start reaches the receiver as a CFG-RST hot start.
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
}
