package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import app.firmware.FirmwareUpdate;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import downloads.DownloadServer;
import receiver.SimulatedReceiver;

// The DMP firmware update from the main screen's menu: its dialog offers the images the
// download server has for the receiver module's hardware; Update, shown for an image other than the
// one on the receiver, sends the image picked whole to the receiver; the screen says it is done.
// Its GNSS firmware (.suf) on a receiver of the D9 family likewise, through menu item 27.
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
            assertTrue(ReceiverSession.await(() -> DrGPSLocationService.appState.receiverReport.deviceInfo.type > 0));
            shadowOf(activity).clickMenuItem(17);
            FirmwareUpdate command = activity.firmwareCommand;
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

    // Menu item 27 on a D9 model (capability 1024): its OK has the service fetch the .suf the dialog
    // names, put it on the receiver's SD card and name it to flash; the upload dialog ends in success.
    @Test
    public void gnssFirmwareFromTheServerIsFlashedByAD9Receiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("gnss").toFile();
        DownloadServer server = new DownloadServer(folder);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FIRM_UPDATE_SERVER", server.url()).commit();
        try {
            MainActivity activity = ReceiverSession.main(app, "RZS.D-0123");
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(27).isEnabled());
            shadowOf(activity).clickMenuItem(27);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            Matcher file = Pattern.compile("\\S+\\.suf").matcher(shadowOf(dialog).getMessage());
            assertTrue(file.find());
            byte[] image = new byte[3000];
            new Random(9).nextBytes(image);
            Files.write(new File(folder, file.group()).toPath(), image);
            ReceiverSession.clickOk();
            assertTrue(ReceiverSession.await(() -> "File upload to receiver success".equals(ShadowToast.getTextOfLatestToast())));
            assertArrayEquals(image, SimulatedReceiver.paired().d9.gnssFirmware);
        } finally {
            server.stop();
        }
    }

    private static void pick(FirmwareUpdate command, String image) {
        command.images.setSelection(((ArrayAdapter<String>) command.images.getAdapter()).getPosition(image));
        ShadowLooper.idleMainLooper();
    }
}
