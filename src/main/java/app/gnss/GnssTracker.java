package app.gnss;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;

/**
 * Hands the receiver's fixes to Android as the location of a test provider (mock location), so
 * other apps see them. Fails with a SecurityException until the app is chosen as the mock
 * location app in the developer settings.
 */
public final class GnssTracker {
    public final String provider;
    private final LocationManager manager;
    private boolean added;

    public GnssTracker(Context context, String provider) {
        this.provider = provider;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // SecurityException: mock locations not allowed for this app; IllegalArgumentException: the
    // provider could not be set up
    public void setLocation(Location location) {
        if (!this.added) {
            try {
                this.manager.removeTestProvider(this.provider);
            } catch (IllegalArgumentException ignored) {
            }
            this.manager.addTestProvider(this.provider, false, true, false, false, true, true, true,
                    ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE);
            this.manager.setTestProviderEnabled(this.provider, true);
            this.added = true;
        }
        this.manager.setTestProviderLocation(this.provider, location);
    }

    public void release() {
        if (this.added) {
            this.added = false;
            try {
                this.manager.removeTestProvider(this.provider);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
