/*
 * Parses NMEA text into a DisplayState: apply checks the checksum, splits the sentence before the
 * '*', and picks the handler from the three characters after the "$" and two-letter talker. The
 * handlers cover GGA, RMC, GST and GSA. Each one overwrites only its own fields, so a state fed
 * several sentence types builds up the full picture. Time, angle and hex helpers turn single
 * fields into numbers, and GGA times become epoch ms through epochOf.
 */
package app.gnss;

import app.util.Converter;

/**
 * NMEA field parsing: time of day, hex fields, and GGA/RMC/GST sentences into a DisplayState.
 */
public final class NmeaParser {
    private NmeaParser() {
    }

    // "hhmmss.ss" -> ms of the day; -1 when malformed
    public static long parseTime(String field) {
        if (field == null || field.length() < 6) {
            return -1L;
        }
        try {
            int h = Integer.parseInt(field.substring(0, 2));
            int m = Integer.parseInt(field.substring(2, 4));
            double s = Double.parseDouble(field.substring(4));
            // Example: "123519.5" gives (12*3600 + 35*60)*1000 + 19500 = 45319500.
            return (h * 3600L + m * 60L) * 1000L + Math.round(s * 1000.0);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    // hex digits -> int; 0 when empty or malformed; withPrefix accepts a leading "0x"
    public static int parseHex(String field, boolean withPrefix) {
        if (field == null) {
            return 0;
        }
        String f = field.trim();
        if (withPrefix && (f.startsWith("0x") || f.startsWith("0X"))) {
            f = f.substring(2);
        }
        try {
            // Parsing as a long before the cast lets "FFFFFFFF" come out as -1 instead of failing.
            return f.isEmpty() ? 0 : (int) Long.parseLong(f, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // the UTC time of day (ms) as ms since 1970, on the day nearest to now
    static long epochOf(long timeOfDay, long now) {
        long day = 86400000L;
        // Starts from the UTC midnight of now. A time more than 12 hours away moves to the
        // adjacent day: at 00:10 UTC, a time of 23:59 is taken as yesterday.
        long t = now - Math.floorMod(now, day) + timeOfDay;
        return t - now > day / 2 ? t - day : now - t > day / 2 ? t + day : t;
    }

    // "ddmm.mmmm" with hemisphere -> degrees
    public static double parseAngle(String value, String hemisphere) {
        if (value == null || value.length() < 3) {
            return 0.0;
        }
        int dot = value.indexOf('.');
        // The two digits before the dot are minutes, so the degree part has 2 or 3 digits. For
        // example, "4807.038" gives 48 + 7.038/60 ≈ 48.1173, and "01131.000" gives 11 + 31/60.
        int degDigits = (dot < 0 ? value.length() : dot) - 2;
        double deg = Converter.parseDouble(value.substring(0, degDigits)) + Converter.parseDouble(value.substring(degDigits)) / 60.0;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -deg : deg;
    }

    // true when the sentence's checksum matches (or it has none)
    public static boolean checksumOk(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (star < 0) {
            return true;
        }
        int sum = 0;
        // XOR runs from index 1 so that the leading '$' is left out.
        for (int i = 1; i < star; i++) {
            sum ^= sentence.charAt(i);
        }
        return parseHex(sentence.substring(star + 1), false) == sum;
    }

    /**
     * Applies a GGA, RMC or GST sentence to state; true when it was one of them.
     */
    public static boolean apply(String sentence, DisplayState state) {
        if (sentence.length() < 7 || !checksumOk(sentence)) {
            return false;
        }
        int star = sentence.lastIndexOf('*');
        String[] f = Converter.split(',', star < 0 ? sentence : sentence.substring(0, star));
        // For example, "$GPGGA" yields "GGA".
        String type = f[0].length() >= 6 ? f[0].substring(3) : "";
        if (type.equals("GGA") && f.length >= 12) {
            long t = parseTime(f[1]);
            if (t >= 0) {
                state.timeOfDay = t;
            }
            state.fixQuality = Converter.parseInt(f[6]);
            state.fixed = state.fixQuality > 0;
            // Quality 0 leaves the last latitude, longitude and heights in place. Satellites and
            // HDOP are still updated.
            if (state.fixed) {
                state.latitude = parseAngle(f[2], f[3]);
                state.longitude = parseAngle(f[4], f[5]);
                state.altitude = Converter.parseDouble(f[9]);
                state.ellipsoidHeight = state.altitude + Converter.parseDouble(f[11]);
            }
            state.satellites = Converter.parseInt(f[7]);
            state.hdop = (float) Converter.parseDouble(f[8]);
            // Without a valid time field, the phone's clock is used.
            state.time = t >= 0 ? epochOf(t, System.currentTimeMillis()) : System.currentTimeMillis();
            return true;
        }
        if (type.equals("RMC") && f.length >= 9) {
            // Knots to m/s: 10 knots gives 5.14 m/s.
            state.speed = (float) (Converter.parseDouble(f[7]) * 0.514444);
            if (!f[8].isEmpty()) {
                state.heading = (float) Converter.parseDouble(f[8]);
            }
            return true;
        }
        if (type.equals("GST") && f.length >= 9) {
            // GST fields 6 and 7 are the latitude and longitude error deviations in metres.
            state.stddevY = (float) Converter.parseDouble(f[6]);
            state.stddevX = (float) Converter.parseDouble(f[7]);
            state.hasStddev = true;
            return true;
        }
        if (type.equals("GSA") && f.length >= 18) {
            // The HDOP in field 16 is skipped, so hdop comes only from GGA.
            state.pdop = (float) Converter.parseDouble(f[15]);
            state.vdop = (float) Converter.parseDouble(f[17]);
            return true;
        }
        return false;
    }
}
