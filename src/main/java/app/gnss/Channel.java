package app.gnss;

/**
 * One tracked signal of one satellite: SBF signal number, frequency band, C/N0 (value), type
 * (0 first signal, 4 other signal, 7 used in the solution), level (8 fixed, 4 usable).
 */
public final class Channel {
   private static final String[] LABELS = {
      "L1CA", "L1P", "L2P", "L2C", "L5", "L1C", "L1CA", "L2C", "G1CA", "G1P", "G2P", "G2CA", "G3",
      "B1C", "B2a", "L5", "", "E1", "", "E6", "E5a", "E5b", "E5", "", "L1CA", "L5", "L5", "L6",
      "B1I", "B2I", "B3I", "", "L1C", "L1S", "B2b"
   };
   // band of each signal number: 1 L1/E1/B1, 2 L2/G2, 3 G3, 5 L5/E5a/B2a, 6 L6/E6/B3, 7 E5b/B2
   private static final byte[] BANDS = {
      1, 1, 2, 2, 5, 1, 1, 2, 1, 1, 2, 2, 3, 1, 5, 5, 0, 1, 0, 6, 5, 7, 5, 0, 1, 5, 5, 6, 1, 7, 6,
      0, 1, 1, 7
   };

   public byte constellation;
   public byte svId;
   public byte signal;
   public byte band;
   public byte value;
   public byte type;
   public byte level;
   public short flags;
   public boolean used;

   public byte computeBand() {
      int n = this.signal & 0xFF;
      return n < BANDS.length ? BANDS[n] : 0;
   }

   // signal name, "" for an unknown number
   public String label() {
      int n = this.signal & 0xFF;
      return n < LABELS.length ? LABELS[n] : "";
   }

   // system letter and number, e.g. "G05", "E11", "J02"
   public String satelliteName() {
      return "GSECIJRI".charAt(this.constellation & 7) + String.format("%02d", this.svId & 0xFF);
   }
}
