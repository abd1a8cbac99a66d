package app.survey;

/**
 * A geographic position in degrees, as GeoProjection and the UTM grid give it back.
 */
public final class CoordinateResult {
    public double latitude;
    public double longitude;

    // Sets latitude and longitude from a UTM zone, band letter, easting and northing
    public void setFromParts(int zone, char band, double easting, double northing) {
        GridZone.toGeographic(zone, band, easting, northing, this);
    }
}
