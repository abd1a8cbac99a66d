package location;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.Process;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric shadow of LocationManager (listed in robolectric.properties) with Android's test
 * providers, which Robolectric lacks: adding one needs the app to be the mock location app (the
 * MOCK_LOCATION app op allowed, as the developer settings set it), else SecurityException; a test
 * provider's location becomes that provider's location for the other location users.
 */
@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {
    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerUsage, int accuracy) {
        addTestProvider(provider, null, null);
    }

    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected void addTestProvider(String provider, ProviderProperties properties) {
        addTestProvider(provider, properties, null);
    }

    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected void addTestProvider(String provider, ProviderProperties properties, Set<String> tags) {
        Context context = RuntimeEnvironment.getApplication();
        if (context.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(context.getPackageName() + " is not the mock location app");
        }
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        Location fix = new Location(location);
        fix.setProvider(provider);
        simulateLocation(fix);
    }
}
