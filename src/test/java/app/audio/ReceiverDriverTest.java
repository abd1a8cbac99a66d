package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.bluetooth.UpdateStatus;
import app.firmware.FirmwareDownloader;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import message.ServiceEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import downloads.DownloadServer;
import receiver.SimulatedReceiver;

// Moves to src/test once the MainActivity cycle compiles (the drivers are in it).
// Connecting and firmware updates through the drivers, against the receiver and download server stand-ins in stubs/.
@RunWith(RobolectricTestRunner.class)
public class ReceiverDriverTest {
    private BondedDeviceFinder link;
    private DeviceState settings;
    private TrackingService service;
    private final List<Integer> codes = new ArrayList<>();
    // what the last update() had the driver answer
    private boolean updated;

    @Before
    public void open() {
        SimulatedReceiver.pair(35.68, 139.76, 45.6, 4, Clock.fixed(Instant.parse("2026-12-16T03:04:05Z"), ZoneOffset.UTC));
        link = new BondedDeviceFinder(SimulatedReceiver.NAME);
        link.deviceAddress = SimulatedReceiver.ADDRESS;
        assertTrue(link.open());
        settings = new DeviceState();
        service = new TrackingService();
        service.started = true;
        service.statusEvent = new ServiceEvent();
        service.statusEvent.liveData.observeForever(m -> codes.add(m.bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1")));
    }

    @After
    public void close() {
        link.close();
    }

    // The paired DG-PRO1RWS (F9, bridge firmware) is configured by F9Configurator: state read,
    // firmware found from the bridge's capabilities, outputs set; the end of the configuration
    // (205) reaches the service's status stream.
    @Test
    public void f9ConfiguratorConfiguresTheReceiver() {
        F9Configurator driver = new F9Configurator(settings, link);
        assertEquals(0, driver.count(RuntimeEnvironment.getApplication(), service));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(driver.isReady());
        assertTrue(settings.fwHpg);
        // the service posts one event object, so only the last code of the batch arrives
        assertEquals(List.of(205), codes);
    }

    // A receiver that never answers: the CFG-PRT poll goes unanswered (one retry), and
    // F9Configurator's configure ends in its timeout code 5.
    @Test
    public void silentReceiverEndsInTheTimeoutCode() {
        SimulatedReceiver.silence();
        assertEquals(5, new F9Configurator(settings, link).count(RuntimeEnvironment.getApplication(), service));
    }

    // With UBX output on and legacy mode off, CFG-GNSS carries the UBX output's setting (60).
    @Test
    public void gnssConfigurationKeepsTheUbxOutputSetting() {
        new F9Configurator(settings, link).count(RuntimeEnvironment.getApplication(), service);
        assertEquals(60, SimulatedReceiver.paired().received(0x06, 0x3E).get(0).get(2));
    }

    // The image from the download server goes to the receiver in acknowledged chunks; 202 ends.
    @Test
    public void firmwareIsSentInAcknowledgedChunks() throws Exception {
        assertEquals(202, update().code);
        assertEquals(5000, SimulatedReceiver.paired().firmware.length);
    }

    // The receiver refuses the first chunk of the image it already runs: -2, "latest".
    @Test
    public void theInstalledImageIsNotSentAgain() throws Exception {
        SimulatedReceiver.paired().firmware = new byte[5000];
        UpdateStatus status = update();
        assertEquals(-2, status.code);
        assertTrue(status.message.contains("latest"));
    }

    // ... and the driver does not report that refused update as done.
    @Test
    public void aRefusedImageIsNotReportedAsUpdated() throws Exception {
        SimulatedReceiver.paired().firmware = new byte[5000];
        update();
        assertFalse(updated);
    }

    private UpdateStatus update() throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        new File(folder, "3").mkdir();
        Files.write(new File(folder, "3/fw.bin").toPath(), new byte[5000]);
        DownloadServer server = new DownloadServer(folder);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FirmwareDownloader.SERVER_KEY, server.url())
                .putString("FIRM_UPDATE_TARGET", "fw.bin").commit();
        try {
            updated = new F9Configurator(settings, link).checkPermission(context, 3);
            shadowOf(Looper.getMainLooper()).idle();
            return FirmwareDownloader.progress.getValue();
        } finally {
            server.stop();
        }
    }
}
