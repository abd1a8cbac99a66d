package app.audio;

/**
 * NMEA output format settings sent with CFG-NMEA: the NMEA version (0x41 = 4.1), extended
 * satellite numbering, and the compat, limit82 and high-precision flags.
 */
public class NmeaSettings {
    public byte nmeaVersion = 0x41;
    public boolean extendedNumbering;
    public boolean compat;
    public boolean limit82;
    public boolean highPrecision;
}
