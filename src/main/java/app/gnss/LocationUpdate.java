package app.gnss;

import android.location.Location;

import androidx.lifecycle.MutableLiveData;

/**
 * The receiver's position as an Android Location of one provider ("gps"): handed to the
 * observers of liveData and, through GnssTracker, to the system as a test-provider location.
 */
public final class LocationUpdate {
    public final String provider;
    public Location location;
    public final MutableLiveData<LocationUpdate> liveData = new MutableLiveData<>();

    public LocationUpdate(String provider) {
        this.provider = provider;
    }

    // a new Location from the decoded position, posted to the observers
    public Location publish(DisplayState fix) {
        Location l = new Location(this.provider);
        l.setLatitude(fix.latitude);
        l.setLongitude(fix.longitude);
        l.setAltitude(fix.ellipsoidHeight);
        l.setAccuracy(fix.horizontalAccuracy > 0 ? fix.horizontalAccuracy : fix.hdop * 5.0f);
        l.setSpeed(fix.speed);
        l.setBearing(fix.heading);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        this.location = l;
        this.liveData.postValue(this);
        return l;
    }
}
