/*
 * Checks GeoProjection's conversion from latitude and longitude to the plane coordinates of a
 * numbered zone, using a known point, then the inverse conversion back to it. It also checks the
 * result for a zone number outside the table.
 */
package app.survey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoProjectionTest {
    // 36°06'13.58925"N 140°05'14.11818"E in zone IX, by the published Gauss-Kruger series (GRS80, m0 0.9999)
    @Test
    public void planeCoordinatesOfAKnownPointAndBack() {
        // Degrees, minutes and seconds become decimal degrees: 36 + 6/60 + 13.58925/3600 ≈
        // 36.1037748.
        double lat = 36 + 6 / 60.0 + 13.58925 / 3600.0;
        double lon = 140 + 5 / 60.0 + 14.11818 / 3600.0;
        double[] xy = GeoProjection.toPlaneCoordinates(lat, lon, 9);
        assertEquals(11543.5471, xy[0], 0.001);
        assertEquals(22862.2223, xy[1], 0.001);

        // The inverse must land within 1e-9 degrees of the start.
        CoordinateResult back = GeoProjection.toGeographic(xy[0], xy[1], 9);
        assertEquals(lat, back.latitude, 1e-9);
        assertEquals(lon, back.longitude, 1e-9);
    }

    @Test
    public void zoneOutsideTheTableFallsBackToZoneOne() {
        double[] xy = GeoProjection.toPlaneCoordinates(33.0, 129.5, 0);
        assertEquals(0.0, xy[0], 1e-6);
        assertEquals(0.0, xy[1], 1e-6);
    }
}
