package app.gnss;

/**
 * Totals over the satellite list of one decoder update: how many satellites are used in the
 * solution, tracked, and visible above the elevation mask.
 */
public final class SatelliteSummary {
   public int used;
   public int tracked;
   public int visible;

   // Counts the first decoder.satelliteCount entries; visible ones need elevationMask degrees.
   public void update(GnssDecoder decoder, float elevationMask) {
      used = 0;
      tracked = 0;
      visible = 0;
      for (int i = 0; i < decoder.satelliteCount; i++) {
         SatelliteEntry sat = decoder.getSatellite(i);
         if (sat == null) {
            continue;
         }
         if (sat.usable) {
            used++;
         }
         if (sat.tracked || sat.state >= 4) {
            tracked++;
         }
         if (sat.visible && sat.elevation >= elevationMask) {
            visible++;
         }
      }
   }
}
