package app.coord;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import app.survey.GeoConfig;
import app.survey.GeoProjection;
import app.survey.GeoidModel;
import app.survey.GridZone;
import geom.CoordPair;

/**
 * The app's coordinate and geoid engine: turns latitude and longitude into the text of the user's
 * coordinate system (degrees, DMS, UTM through GridZone, plane zones through GeoProjection), names
 * the systems as the waypoint files write them, and gives geoid heights from the GeoidModel file.
 */
public final class CoordinateConverter {
    static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X",
        "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX"};

    // Decimal places of degree texts
    public final int digits;
    public final GeoConfig geoConfig = new GeoConfig();
    // Null until loadGeoid finds the model file
    public GeoidModel geoidModel;
    // The UTM grid of the last converted point, null unless the system is UTM
    public GridZone gridZone;
    // The last point converted (degrees), NaN before the first
    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;

    public CoordinateConverter(int digits) {
        this.digits = digits;
    }

    // Applies loaded settings: the last point's grid while the system is UTM, the geoid model when enabled
    public void refresh() {
        this.gridZone = null;
        if (this.geoConfig.coordinateType == 2 && !Double.isNaN(this.lastLatitude)) {
            this.gridZone = new GridZone();
            this.gridZone.compute(this.lastLatitude, this.lastLongitude);
        }
        if (this.geoConfig.geoidEnabled) {
            loadGeoid();
        }
    }

    // The coordinate texts of a point in the configured system; grid values in metres
    public CoordPair toCoordPair(double lat, double lon) {
        this.lastLatitude = lat;
        this.lastLongitude = lon;
        switch (this.geoConfig.coordinateType) {
            case 1:
                return new CoordPair(formatDms(lat), formatDms(lon));
            case 2:
                if (this.gridZone == null) this.gridZone = new GridZone();
                this.gridZone.compute(lat, lon);
                return new CoordPair(meters(this.gridZone.easting), meters(this.gridZone.northing));
            case 3:
                double[] xy = GeoProjection.toPlaneCoordinates(lat, lon, this.geoConfig.getZone());
                return new CoordPair(meters(xy[0]), meters(xy[1]));
            default:
                String format = "%." + this.digits + "f";
                return new CoordPair(String.format(Locale.ROOT, format, lat),
                        String.format(Locale.ROOT, format, lon));
        }
    }

    static String meters(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    // Opens the geoid model file named by the settings once; rows, columns and origin follow the
    // model version
    public void loadGeoid() {
        String path = this.geoConfig.geoidPath;
        if (this.geoidModel != null || path == null || !new File(path).isFile()) return;
        GeoidModel model = new GeoidModel();
        try {
            model.file = new RandomAccessFile(path, "r");
        } catch (Exception e) {
            return;
        }
        model.buffer = new byte[4];
        boolean v2024 = GeoidModel.getModelVersion() != 220;
        model.rows = v2024 ? 2101 : 1801;
        model.cols = v2024 ? 1601 : 1201;
        model.originLat = v2024 ? 15f : 20f;
        model.originLon = 120f;
        model.cachedRow = -1;
        model.cachedCol = -1;
        this.geoidModel = model;
    }

    // Geoid height in metres, 999.0 when no model is loaded or the point has no data
    public double computeGeoidHeight(double lat, double lon) {
        return this.geoidModel != null ? this.geoidModel.getGeoidHeight(lat, lon) : 999.0;
    }

    // A typed DMS value ddd.mmss... (35.3945 is 35°39'45") in degrees
    public static double dmsToDegrees(double dms) {
        double abs = Math.abs(dms);
        double deg = Math.floor(abs);
        double rest = (abs - deg) * 100.0;
        double min = Math.floor(rest + 1e-9);
        double sec = (rest - min) * 100.0;
        return Math.copySign(deg + min / 60.0 + sec / 3600.0, dms);
    }

    // Degrees as d°mm'ss.ssss"
    public static String formatDms(double degrees) {
        long tenThousandths = Math.round(Math.abs(degrees) * 3600.0 * 10000.0);
        long deg = tenThousandths / 36000000L;
        long min = tenThousandths / 600000L % 60;
        double sec = tenThousandths % 600000L / 10000.0;
        return String.format(Locale.ROOT, "%s%d°%02d'%07.4f\"", degrees < 0 ? "-" : "", deg, min, sec);
    }

    // The b:type text of a waypoint's system: Degree, DMS, UTM<zone and band>, Plane <zone>, or
    // JPN for a plane system without a known zone, which is not converted
    public static String formatType(String name, short type, short zone) {
        switch (type) {
            case 0: return "Degree";
            case 1: return "DMS";
            case 2: return "UTM" + name;
            default: return type == 3 && zone >= 1 && zone <= 19 ? "Plane " + zone : "JPN";
        }
    }

    // The plane zone named in a b:type text, 0 when it names none
    public static short parseZone(String type) {
        int p = type.indexOf("Plane ");
        if (p == -1) return 0;
        int zone = 0;
        for (int i = p + 6; i < type.length() && Character.isDigit(type.charAt(i)); i++) {
            zone = zone * 10 + type.charAt(i) - '0';
        }
        return (short) zone;
    }

    // Name of the JGD2011 coordinate reference system of a waypoint's system
    public static String resolveTransform(String name, short type, short zone) {
        if (type == 3 && zone >= 1 && zone <= 19) {
            return "JGD2011 / Japan Plane Rectangular CS " + ROMAN[zone - 1];
        }
        if (type == 2) {
            int utmZone = 0;
            for (int i = 0; i < name.length() && Character.isDigit(name.charAt(i)); i++) {
                utmZone = utmZone * 10 + name.charAt(i) - '0';
            }
            if (utmZone >= 51 && utmZone <= 55) return "JGD2011 / UTM zone " + utmZone + "N";
        }
        return "JGD2011";
    }

    // EPSG code of a name from resolveTransform
    public static int toGeoCode(String crs) {
        String plane = "JGD2011 / Japan Plane Rectangular CS ";
        if (crs.startsWith(plane)) {
            String roman = crs.substring(plane.length());
            for (int i = 0; i < ROMAN.length; i++) {
                if (ROMAN[i].equals(roman)) return 6669 + i;
            }
        }
        String utm = "JGD2011 / UTM zone ";
        if (crs.startsWith(utm) && crs.endsWith("N")) {
            return 6688 + Integer.parseInt(crs.substring(utm.length(), crs.length() - 1)) - 51;
        }
        return 6668;
    }

    // Axis caption of a system: the datum, then UTM and its zone text, or the plane zone numeral
    public static String axisLabel(String zoneText, String projection, int datum) {
        String name = datum >= 6668 && datum <= 6692 ? "JGD2011 " : "";
        if (projection.equals("UTM")) return name + "UTM" + zoneText;
        if (datum >= 6669 && datum <= 6687) return name + ROMAN[datum - 6669];
        return name + zoneText;
    }
}
