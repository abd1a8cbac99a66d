package app.gnss;

/**
 * Mutable holder with no checks; every field starts at zero or false.
 */
public final class RtcmMessageStat {
   public short code = 0;
   public int value = 0;
   public int extra = 0;
   public boolean valid = false;
   public long timestamp = 0L;
}
