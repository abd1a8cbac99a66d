package app.survey;

/**
 * UTM grid position of a point on GRS80: zone number, latitude band letter, easting and northing
 * in metres (Krüger series, scale 0.9996, false easting 500 km, false northing 10000 km south).
 */
public final class GridZone {
    public int zoneNumber;
    public char bandLetter;
    public double easting;
    public double northing;

    static final double A = 6378137.0;
    static final double F = 1.0 / 298.257222101;
    static final double K0 = 0.9996;
    static final double N = F / (2.0 - F);
    // Meridian arc radius times the scale factor
    static final double RADIUS = K0 * A / (1.0 + N) * (1.0 + N * N / 4.0 + N * N * N * N / 64.0);
    static final double E = Math.sqrt(F * (2.0 - F));
    static final double[] ALPHA = {
        N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16 + 41 * Math.pow(N, 4) / 180,
        13 * N * N / 48 - 3 * N * N * N / 5 + 557 * Math.pow(N, 4) / 1440,
        61 * N * N * N / 240 - 103 * Math.pow(N, 4) / 140,
        49561 * Math.pow(N, 4) / 161280
    };
    static final double[] BETA = {
        N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96 - Math.pow(N, 4) / 360,
        N * N / 48 + N * N * N / 15 - 437 * Math.pow(N, 4) / 1440,
        17 * N * N * N / 480 - 37 * Math.pow(N, 4) / 840,
        4397 * Math.pow(N, 4) / 161280
    };
    static final double[] DELTA = {
        2 * N - 2 * N * N / 3 - 2 * N * N * N + 116 * Math.pow(N, 4) / 45,
        7 * N * N / 3 - 8 * N * N * N / 5 - 227 * Math.pow(N, 4) / 45,
        56 * N * N * N / 15 - 136 * Math.pow(N, 4) / 35,
        4279 * Math.pow(N, 4) / 630
    };
    // Bands of 8 degrees from 80S, the last one (X) 12 degrees; I and O are not used
    static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

    // Sets the zone, band, easting and northing of a point given in degrees
    public void compute(double lat, double lon) {
        double lon180 = lon - 360.0 * Math.floor((lon + 180.0) / 360.0);
        this.zoneNumber = Math.min((int) Math.floor((lon180 + 180.0) / 6.0) + 1, 60);
        int band = (int) Math.floor((lat + 80.0) / 8.0);
        this.bandLetter = BANDS.charAt(Math.max(0, Math.min(band, BANDS.length() - 1)));

        double phi = Math.toRadians(lat);
        double lambda = Math.toRadians(lon180 - centralMeridian(this.zoneNumber));
        double t = Math.sinh(atanh(Math.sin(phi)) - E * atanh(E * Math.sin(phi)));
        double xi = Math.atan2(t, Math.cos(lambda));
        double eta = atanh(Math.sin(lambda) / Math.sqrt(1.0 + t * t));
        double x = xi;
        double y = eta;
        for (int j = 1; j <= 4; j++) {
            x += ALPHA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            y += ALPHA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        this.easting = 500000.0 + RADIUS * y;
        this.northing = RADIUS * x + (lat < 0 ? 10000000.0 : 0.0);
    }

    // Latitude and longitude in degrees of a grid position; bands before N are south
    public static void toGeographic(int zone, char band, double easting, double northing,
                                    CoordinateResult out) {
        double falseNorthing = Character.toUpperCase(band) < 'N' ? 10000000.0 : 0.0;
        double xi = (northing - falseNorthing) / RADIUS;
        double eta = (easting - 500000.0) / RADIUS;
        double xi1 = xi;
        double eta1 = eta;
        for (int j = 1; j <= 4; j++) {
            xi1 -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
        double phi = chi;
        for (int j = 1; j <= 4; j++) {
            phi += DELTA[j - 1] * Math.sin(2 * j * chi);
        }
        out.latitude = Math.toDegrees(phi);
        out.longitude = centralMeridian(zone) + Math.toDegrees(Math.atan2(Math.sinh(eta1), Math.cos(xi1)));
    }

    static double centralMeridian(int zone) {
        return zone * 6.0 - 183.0;
    }

    static double atanh(double value) {
        return 0.5 * Math.log((1.0 + value) / (1.0 - value));
    }
}
