/*
 * Starts a DownloadServer on a temporary folder for each test, commits its url under
 * FirmwareDownloader.SERVER_KEY before the downloader is built, and stops the server afterwards.
 * The test checks that download copies a served file byte for byte and writes nothing for a name
 * the server lacks.
 */
package app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import downloads.DownloadServer;

// The firmware file chosen for an update comes from the maker's server (the stand-in in
// stubs/, its address the FIRM_UPDATE_SERVER setting) into the download folder.
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloaderTest {
    private File folder;
    private DownloadServer server;
    private FirmwareDownloader downloader;

    @Before
    public void start() throws Exception {
        folder = Files.createTempDirectory("firmware").toFile();
        // The server's root, the server subfolder, does not exist yet; the test creates it before
        // writing to it.
        server = new DownloadServer(new File(folder, "server"));
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(FirmwareDownloader.SERVER_KEY, server.url()).commit();
        downloader = new FirmwareDownloader(context);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void fileIsSavedAndAMissingOneIsNot() throws Exception {
        // Bytes follow i * 31 truncated to a byte (i = 9 gives 279, stored as 23), so a shifted or
        // partial copy would not match.
        byte[] image = new byte[70000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        new File(folder, "server").mkdirs();
        Files.write(new File(folder, "server/X5.suf").toPath(), image);
        String download = new File(folder, "download").getPath();

        // download takes the file name, a null second argument and a target folder that does not
        // exist yet, and saves the file there under the same name.
        assertTrue(downloader.download("X5.suf", null, download));
        assertArrayEquals(image, Files.readAllBytes(new File(download, "X5.suf").toPath()));
        // A name missing on the server returns false and leaves no file.
        assertFalse(downloader.download("none.suf", null, download));
        assertFalse(new File(download, "none.suf").exists());
    }
}
