package app.ui2;

import jp.garmerix.drgps.MainActivity;

/**
 * The reference point that the main screen's latitude and longitude seek bars move the map
 * centre around (each step about 1 cm away from it).
 */
public final class CenterPosition {
    public final MainActivity activity;
    public double latitude;
    public double longitude;

    public CenterPosition(MainActivity activity) {
        this.activity = activity;
    }
}
