package app.gnss;

import app.coord.CoordinateConverter;
import app.survey.GeoidModel;
import app.util.Converter;
import geom.CoordPair;

/**
 * The RTK/NTRIP reference station of a survey: its ECEF position from the correction stream, the
 * antenna height above it, the caster it came from, and the positions, geoid height and grid
 * coordinates derived from them.
 */
public final class BaseStation {
    static final double A = 6378137.0;
    static final double F = 1.0 / 298.257222101;
    static final double E2 = F * (2.0 - F);

    // Station position as received, X Y Z in metres
    public final double[] ecef = new double[3];
    public final double[] coordsCopy = new double[3];
    // Latitude, longitude (degrees) and ellipsoid height of ecef, and with the antenna height added
    public final double[] geodetic = new double[3];
    public final double[] geodeticWithAntenna = new double[3];
    public final double[] ecefWithAntenna = new double[3];
    public double antennaHeight;
    public String host = "";
    public String mountPoint = "";
    public byte definedCoordinateType;
    public boolean hasGridCoordinates;
    public String geoidSystem = "";
    public double geoid;
    public double gridX;
    public double gridY;
    public int jgdSystem;
    public boolean valid;
    public boolean enabled;

    // Sets the antenna height and derives the geodetic positions from ecef
    public final void setAntennaHeight(double height) {
        this.antennaHeight = height;
        ecefToGeodetic(this.ecef, this.geodetic);
        this.geodeticWithAntenna[0] = this.geodetic[0];
        this.geodeticWithAntenna[1] = this.geodetic[1];
        this.geodeticWithAntenna[2] = this.geodetic[2] + height;
        Converter.geodeticToEcef(this.geodeticWithAntenna, this.ecefWithAntenna);
    }

    public final void setHeight(double height) {
        setAntennaHeight(height);
    }

    // Recomputes the positions; with a converter also the geoid height and, in a grid system, the
    // grid coordinates of the station with its antenna
    public final void applyConverter(CoordinateConverter converter) {
        setAntennaHeight(this.antennaHeight);
        if (converter == null) {
            return;
        }
        double lat = this.geodeticWithAntenna[0];
        double lon = this.geodeticWithAntenna[1];
        double height = converter.computeGeoidHeight(lat, lon);
        if (height != 999.0) {
            this.geoid = height;
            this.geoidSystem = GeoidModel.getModelName();
        }
        int type = converter.geoConfig.coordinateType;
        if (type == 2 || type == 3) {
            CoordPair p = converter.toCoordPair(lat, lon);
            this.gridX = Converter.parseDouble(p.latitudeText);
            this.gridY = Converter.parseDouble(p.longitudeText);
            this.jgdSystem = converter.geoConfig.getZone();
            this.hasGridCoordinates = true;
        }
    }

    // Same station position and antenna height, to the millimetre
    public final boolean matches(BaseStation other) {
        if (other == null) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (Math.abs(this.ecef[i] - other.ecef[i]) >= 0.001) {
                return false;
            }
        }
        return Math.abs(this.antennaHeight - other.antennaHeight) < 0.001;
    }

    // ECEF to latitude, longitude (degrees) and ellipsoid height on GRS80
    static void ecefToGeodetic(double[] xyz, double[] out) {
        double p = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1]);
        double lat = Math.atan2(xyz[2], p * (1.0 - E2));
        for (int i = 0; i < 10; i++) {
            double sin = Math.sin(lat);
            lat = Math.atan2(xyz[2] + E2 * A / Math.sqrt(1.0 - E2 * sin * sin) * sin, p);
        }
        double sin = Math.sin(lat);
        double cos = Math.cos(lat);
        double n = A / Math.sqrt(1.0 - E2 * sin * sin);
        out[0] = Math.toDegrees(lat);
        out[1] = Math.toDegrees(Math.atan2(xyz[1], xyz[0]));
        out[2] = Math.abs(cos) > 1e-9 ? p / cos - n : Math.abs(xyz[2]) - n * (1.0 - E2);
    }
}
