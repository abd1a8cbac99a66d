package app.gnss;

/**
 * One signal of a satellite in an SBF MeasEpoch block: its SBF signal number and C/N0 (dB-Hz).
 */
public final class Signal {
   public byte number;
   public byte value;

   public byte code() {
      return this.number;
   }
}
