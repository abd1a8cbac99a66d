package compass;

import android.content.Context;

/**
 * The phone's orientation as the compass listener keeps it: azimuth and pitch (radians), the
 * gyroscope-integrated azimuth, the derived heading (degrees) and the last gyroscope time stamp.
 */
public final class CompassData {
    public Context context;
    public float azimuth;
    public float pitch;
    public float gyroAzimuth;
    public float heading;
    public long lastTimestamp;
}
