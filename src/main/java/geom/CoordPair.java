package geom;

/**
 * The two coordinate texts of a point as the user's coordinate system shows them: latitude and
 * longitude, or the grid's X and Y.
 */
public final class CoordPair {
    public String latitudeText;
    public String longitudeText;

    public CoordPair(String latitudeText, String longitudeText) {
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
    }
}
