package app.gnss;

/**
 * One ChannelStateInfo of an SBF ChannelStatus block: antenna, tracking status and PVT status
 * (flags: two bits per signal type, 2 = used in the solution).
 */
public final class Attribute {
   public byte antenna;
   public short tracking;
   public short flags;
}
