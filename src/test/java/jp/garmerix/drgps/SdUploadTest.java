/*
 * Serves a 48400-byte random geoid file from a temporary folder through a local DownloadServer,
 * whose URL is stored under FIRM_UPDATE_SERVER. It then connects the main screen, clicks menu item
 * 25, waits for the success toast and compares the card's copy with the served bytes. The server
 * is stopped in finally, so it is shut down even when an assertion fails.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.preference.PreferenceManager;

import app.survey.GeoidModel;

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

// "SD Geoid upload" from the main screen's menu puts the geoid model on the receiver's SD card;
// its progress (past 2.11% for a file of this size) runs to the end.
@RunWith(RobolectricTestRunner.class)
public class SdUploadTest {
    @Test
    public void geoidFileReachesTheReceiversCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("downloads").toFile();
        byte[] model = new byte[48400];
        // A fixed seed makes the model's bytes repeat from run to run.
        new Random(5).nextBytes(model);
        Files.write(new File(folder, GeoidModel.getFileName()).toPath(), model);
        DownloadServer server = new DownloadServer(folder);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FIRM_UPDATE_SERVER", server.url()).commit();
        try {
            MainActivity activity = ReceiverSession.main(app);
            shadowOf(activity).clickMenuItem(25);
            // The upload runs in the background; await polls for the toast for up to 120 s.
            assertTrue(ReceiverSession.await(() -> "File upload to receiver success".equals(ShadowToast.getTextOfLatestToast())));
            assertArrayEquals(model, SimulatedReceiver.paired().sdCard.get(GeoidModel.getFileName()));
        } finally {
            server.stop();
        }
    }
}
