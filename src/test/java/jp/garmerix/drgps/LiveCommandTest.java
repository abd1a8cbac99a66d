package jp.garmerix.drgps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import receiver.SimulatedReceiver;

// A command from the screen (menu: clear DMP offsets -> 4194304/0) goes through the service's
// queue to the worker, whose driver sends it to the receiver (navigation settings flag 0x10).
@RunWith(RobolectricTestRunner.class)
public class LiveCommandTest {
    @Test
    public void clearDmpOffsetsReachesTheReceiver() throws Exception {
        MainActivity activity = LiveScreen.start(35.6812345, 139.7671234, false);
        assertTrue(ReceiverSession.await(() -> DrGPSLocationService.getReceiver() != null));
        shadowOf(activity).clickMenuItem(21);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ReceiverSession.await(() -> SimulatedReceiver.paired().received(6, 0x38).stream()
                .anyMatch(settings -> (settings.get(0) & 0xFF) == 0xAC && (settings.get(1) & 0x10) != 0)));
    }
}
