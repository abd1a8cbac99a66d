package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import downloads.DownloadServer;
import receiver.SimulatedReceiver;

// M14: the DMP firmware update from the main screen's menu: the image chosen for the hardware
// comes from the download server and arrives whole at the receiver; the screen says it is done.
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Test
    public void firmwareFromTheServerReachesTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("firmware").toFile();
        new File(folder, "3").mkdir();
        byte[] image = new byte[5000];
        new Random(7).nextBytes(image);
        Files.write(new File(folder, "3/dmp.bin").toPath(), image);
        DownloadServer server = new DownloadServer(folder);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FIRM_UPDATE_SERVER", server.url())
                .putString("FIRM_UPDATE_TARGET", "dmp.bin").putInt("FIRM_UPDATE_HARDWARE", 3).commit();
        try {
            MainActivity activity = ReceiverSession.main(app);
            shadowOf(activity).clickMenuItem(17);
            assertTrue(ReceiverSession.await(() -> "Extension module firmware updated!".equals(ShadowToast.getTextOfLatestToast())));
            assertArrayEquals(image, SimulatedReceiver.paired().firmware);
        } finally {
            server.stop();
        }
    }
}
