package app.audio;

/**
 * NMEA output format settings sent with CFG-NMEA: the NMEA version (0x41 = 4.1), extended
 * satellite numbering, and the compat (position), limit82 (speed) and high-precision (elevation)
 * flags.
 */
public class LogSettings {
    public byte logInterval = 0x41;
    public boolean trackEnabled;
    public boolean positionEnabled;
    public boolean speedEnabled;
    public boolean elevationEnabled;
}
