/*
 * Mutable holder for one geodetic point, with public double fields and no checks of their own.
 */
package app.audio;

public final class GeodeticPosition {
    public double latitude;
    public double longitude;
    public double height;
}
