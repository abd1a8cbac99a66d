/*
 * Drives the SD-card screen against the simulated receiver's card, a name-to-bytes map it shares
 * with the test. The service is started and connected first, and three files are put on the card;
 * the first tab should list only the two .nmea files. A long press and OK deletes one, and a tap
 * downloads the other, whose bytes are compared with the card's copy. Then a new .ubx file is
 * listed on the second tab, and a newly built screen lists a .nmea file written after the first
 * screen was destroyed.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import app.audio.FileScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import receiver.SimulatedReceiver;

// The SD-card screen lists the receiver's log files of a tab; a long press and OK deletes one,
// a tap downloads one; each tab and each opening of the screen lists the card as it is.
@RunWith(RobolectricTestRunner.class)
public class SDFileActivityTest {
    @Test
    public void listsTheCardsFilesAndDeletesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DrGPSLocationService service = ReceiverSession.pair(app);
        service.onStartCommand(new Intent("jp.garmerix.DrGPS.START"), 0, 1);
        ReceiverSession.awaitConnected();
        SimulatedReceiver receiver = SimulatedReceiver.paired();
        // Seeded random bytes keep the log's contents the same on every run; the second .nmea file
        // is the first 700 bytes of it, so the two differ in length.
        byte[] log = new byte[1500];
        new Random(3).nextBytes(log);
        receiver.sdCard.put("20261216_030405.nmea", log);
        receiver.sdCard.put("20261216_051200.nmea", Arrays.copyOf(log, 700));
        // This .ubx file is on the card but not on the first tab, which is why the list expects 2
        // entries for 3 files.
        receiver.sdCard.put("20261216_030405.ubx", new byte[900]);

        ActivityController<SDFileActivity> screen = Robolectric.buildActivity(SDFileActivity.class).setup();
        SDFileActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.lstFiles);
        // The listing arrives from the receiver asynchronously, so the count is polled while the
        // main looper runs.
        assertTrue(ReceiverSession.await(() -> list.getAdapter().getCount() == 2));
        assertEquals("SD card: 2 files", activity.getTitle().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ReceiverSession.clickOk();
        assertTrue(ReceiverSession.await(() -> list.getAdapter().getCount() == 1));
        // The card goes from 3 files to 2: one .nmea file and the .ubx file remain. Which .nmea
        // file went depends on the list order, so the survivor is looked up by its suffix.
        assertEquals(2, receiver.sdCard.size());

        // a tap downloads the file left into the download folder
        String left = receiver.sdCard.keySet().stream().filter(name -> name.endsWith(".nmea")).findFirst().get();
        // Row 0 is the only row left, the remaining .nmea file.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertTrue(ReceiverSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "正常にダウンロードが完了しました".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The downloaded file must match the card's copy byte for byte, read from
        // FileScanner.getDownloadDir under the same name.
        assertArrayEquals(receiver.sdCard.get(left), Files.readAllBytes(new File(FileScanner.getDownloadDir(app), left).toPath()));

        // the UBX tab lists the card's .ubx files; the screen opened again lists a file written since
        receiver.sdCard.put("20261216_090000.ubx", new byte[400]);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab index 1 shows page protocol 2, with the earlier 900-byte .ubx file and the one just
        // added.
        assertTrue(ReceiverSession.await(() -> activity.page.protocol == 2 && activity.page.entries.size() == 2));
        screen.destroy();
        receiver.sdCard.put("20261217_080000.nmea", new byte[300]);
        SDFileActivity again = Robolectric.buildActivity(SDFileActivity.class).setup().get();
        // Two entries again: the surviving .nmea file and the one written after the first screen
        // was destroyed, which shows the listing is read anew on each opening.
        assertTrue(ReceiverSession.await(() -> again.page.entries.size() == 2));
        assertEquals("SD card: 2 files", again.getTitle().toString());
        service.onDestroy();
    }
}
