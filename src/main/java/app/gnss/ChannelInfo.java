/*
 * Plain mutable record of one channel's svId, type, snr, signal and doppler values.
 */
package app.gnss;

public final class ChannelInfo {
   public int svId;
   public byte type;
   public int snr;
   public int signal;
   public int doppler;
}
