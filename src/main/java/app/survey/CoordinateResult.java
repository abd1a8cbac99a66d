package app.survey;

/**
 * A geographic position in degrees, as GeoProjection and the UTM grid give it back.
 */
public final class CoordinateResult {
    public double latitude;
    public double longitude;
}
