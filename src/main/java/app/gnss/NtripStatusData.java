package app.gnss;

/**
 * NTRIP status reported by the receiver's own client or server: mode (connection type in the high
 * nibble, force-server bit 8, mode in the low bits), state, error code, local address (kind 2)
 * and per-message statistics.
 */
public final class NtripStatusData {
   public byte mode;
   public int state;
   public int error;
   public int kind;
   public int address;
   public int messageCount;
   public final RtcmMessageStat[] messages = new RtcmMessageStat[15];
   public long timestamp;
}
