package app.survey;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.coord.CoordinateConverter;
import app.util.Converter;

/**
 * The user's coordinate-system, zone and geoid settings, read from the default preferences that
 * the latitude/longitude unit settings page writes.
 */
public final class GeoConfig {
    public static final String KEY_COORDINATE_TYPE = "coordinate_type";
    public static final String KEY_PLANE_ZONE = "plane_zone";
    public static final String KEY_GEOID_ENABLED = "geoid_enabled";

    // 0 degrees, 1 degrees-minutes-seconds, 2 UTM, 3 plane rectangular
    public int coordinateType;
    // EPSG code of the coordinate reference system; a plane zone is 6668 + zone
    public int datum = 6668;
    // "UTM", "JPN" for a plane zone, "" for latitude and longitude
    public String projection = "";
    public boolean geoidEnabled;
    // The geoid model file, null when it is not downloaded
    public String geoidPath;

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.coordinateType = readInt(prefs, KEY_COORDINATE_TYPE, 0);
        int zone = readInt(prefs, KEY_PLANE_ZONE, 9);
        this.geoidEnabled = prefs.getBoolean(KEY_GEOID_ENABLED, true);
        this.datum = CoordinateConverter.toGeoCode(CoordinateConverter.resolveTransform("",
                (short) this.coordinateType, (short) zone));
        this.projection = this.coordinateType == 2 ? "UTM" : (this.coordinateType == 3 ? "JPN" : "");
        this.geoidPath = GeoidModel.isGeoidFileReady(context) ? GeoidModel.getFilePath(context) : null;
    }

    // The plane zone 1..19 named by the datum, 0 for other systems
    public int getZone() {
        return this.datum > 6668 && this.datum <= 6687 ? this.datum - 6668 : 0;
    }

    // 0 shows latitude and longitude, 100 UTM, else the plane zone
    public int getZoneMode() {
        if (this.coordinateType == 2) return 100;
        return this.coordinateType == 3 ? getZone() : 0;
    }

    // List preferences store text; an int stored by other code is read as well
    static int readInt(SharedPreferences prefs, String key, int defaultValue) {
        Object value = prefs.getAll().get(key);
        return value == null ? defaultValue : Converter.parseInt(String.valueOf(value));
    }
}
