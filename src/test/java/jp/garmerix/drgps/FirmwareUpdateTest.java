package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.preference.PreferenceManager;

import app.firmware.ReceiverCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import downloads.DownloadServer;
import receiver.SimulatedReceiver;

// M14: the DMP firmware update from the main screen's menu: its dialog offers the images the
// download server has for the receiver module's hardware; Update, shown for an image other than the
// one on the receiver, sends the image picked whole to the receiver; the screen says it is done.
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Test
    public void firmwareFromTheServerReachesTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("firmware").toFile();
        File images = new File(folder, String.valueOf(SimulatedReceiver.MODULE_TYPE));
        images.mkdir();
        byte[] image = new byte[5000];
        new Random(7).nextBytes(image);
        Files.write(new File(images, SimulatedReceiver.MODULE_VERSION).toPath(), new byte[4000]);
        Files.write(new File(images, "9.0.0").toPath(), image);
        DownloadServer server = new DownloadServer(folder);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FIRM_UPDATE_SERVER", server.url()).commit();
        try {
            MainActivity activity = ReceiverSession.main(app);
            assertTrue(ReceiverSession.await(() -> DrGPSLocationService.appState.firmware.deviceInfo.type > 0));
            shadowOf(activity).clickMenuItem(17);
            ReceiverCommand command = activity.firmwareCommand;
            assertTrue(ReceiverSession.await(() -> command.images.getCount() == 2));
            pick(command, "9.0.0");
            assertEquals(View.VISIBLE, command.updateButton.getVisibility());
            pick(command, SimulatedReceiver.MODULE_VERSION);
            assertEquals(View.INVISIBLE, command.updateButton.getVisibility());
            pick(command, "9.0.0");

            command.updateButton.performClick();
            assertTrue(ReceiverSession.await(() -> "Extension module firmware updated!".equals(ShadowToast.getTextOfLatestToast())));
            assertArrayEquals(image, SimulatedReceiver.paired().firmware);
        } finally {
            server.stop();
        }
    }

    private static void pick(ReceiverCommand command, String image) {
        command.images.setSelection(((ArrayAdapter<String>) command.images.getAdapter()).getPosition(image));
        ShadowLooper.idleMainLooper();
    }
}
