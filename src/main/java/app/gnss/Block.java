package app.gnss;

import java.util.ArrayList;

/**
 * The signals measured for one satellite in an SBF MeasEpoch block; prn is the SBF SVID.
 */
public final class Block {
   public byte constellation;
   public byte prn;
   public final ArrayList<Signal> signals = new ArrayList<>();
}
