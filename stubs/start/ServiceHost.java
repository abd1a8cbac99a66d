package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.garmerix.drgps.DrGPSLocationService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a service binding: on a device Android creates DrGPSLocationService and hands
 * its binder to whoever binds it; under Robolectric this creates the service and registers its
 * binder for the app's bindService calls, and hands the intents the app starts it with to it.
 * The host phone has Play services installed.
 */
public final class ServiceHost {
    private static DrGPSLocationService service;
    private static int startId;

    private ServiceHost() {
    }

    public static DrGPSLocationService bindable(Application app) {
        // each Robolectric test is a new process of the app: no service state from an earlier one
        DrGPSLocationService.appState = null;
        // a phone with Play services, as the main screen's map check asks for
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        playServices.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).installPackage(playServices);
        service = Robolectric.setupService(DrGPSLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrGPSLocationService.class),
                service.onBind(new Intent(app, DrGPSLocationService.class)));
        return service;
    }

    /**
     * Hands the intents the app started the service with (startService, startForegroundService)
     * to its onStartCommand, as Android does; Robolectric only records them. It records a
     * bindService with BIND_AUTO_CREATE too, as the bind intent without an action: Android sends
     * no start command for that one, so it is skipped.
     */
    public static void deliverStarts(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Lets the app run for up to ms of real time, its worker threads and the receiver stand-in
     * with it: the main looper's clock follows, started intents reach the service. Returns
     * whether done came true.
     */
    public static boolean runUntil(Application app, BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            deliverStarts(app);
        }
        return true;
    }
}
