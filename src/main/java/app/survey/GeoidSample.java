package app.survey;

/**
 * Holds an index together with a position and a height.
 */
public final class GeoidSample {
    public int index;
    public double latitude;
    public double longitude;
    public double height;
}
