package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import jp.garmerix.drgps.DrGPSLocationService;

import org.robolectric.Robolectric;

/**
 * The host's part of a service binding: on a device Android creates DrGPSLocationService and hands
 * its binder to whoever binds it; under Robolectric this creates the service and registers its
 * binder for the app's bindService calls.
 */
public final class ServiceHost {
    private ServiceHost() {
    }

    public static DrGPSLocationService bindable(Application app) {
        DrGPSLocationService service = Robolectric.setupService(DrGPSLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrGPSLocationService.class),
                service.onBind(new Intent(app, DrGPSLocationService.class)));
        return service;
    }
}
