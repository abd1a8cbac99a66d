package app.survey;

/**
 * Holds a mesh code together with a latitude, longitude and height shift.
 */
public final class SemidynamicShift {
    public int meshCode;
    public double latitude;
    public double longitude;
    public double height;
}
