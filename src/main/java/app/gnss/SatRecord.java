package app.gnss;

import java.util.ArrayList;

/**
 * One ChannelSatInfo of an SBF ChannelStatus block: SVID, azimuth, elevation and its channel
 * states.
 */
public final class SatRecord {
   public byte prn;
   public short azimuth;
   public int elevation;
   public final ArrayList<Attribute> attributes = new ArrayList<>();
}
