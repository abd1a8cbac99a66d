package app.device;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the phone's own location may use on the main screen: bit 1 fine (GPS) location granted,
 * bit 2 coarse location granted. No bit set means no phone location.
 */
public final class LocationPermissions {
    public static int getLocationFlags(Context context) {
        int flags = 0;
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            flags |= 1;
        }
        if (context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            flags |= 2;
        }
        return flags;
    }
}
