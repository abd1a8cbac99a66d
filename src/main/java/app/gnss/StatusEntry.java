package app.gnss;

/**
 * One RF block of a UBX MON-RF reply: antenna status (0 INIT, 1 DONTKNOW, 2 OK, 3 SHORT, 4 OPEN)
 * and antenna power (0 OFF, 1 ON, 2 DONTKNOW).
 */
public final class StatusEntry {
   public byte status;
   public byte power;
}
