package app.gnss;

import java.nio.ByteBuffer;

/**
 * One satellite of the decoder's list. constellation uses the decoder's numbering (0 GPS, 1 SBAS,
 * 2 Galileo, 3 BeiDou, 5 QZSS, 6 GLONASS, 7 NavIC); state 2 seen without signal, 4 tracked,
 * 7 carrier locked.
 */
public final class SatelliteEntry {
   public byte constellation;
   public byte svId;
   // receiver's own satellite number (SBF SVID)
   public byte rawId;
   public byte snr;
   public short azimuth;
   public char elevation;
   public byte state;
   public boolean visible;
   public boolean seen;
   public boolean primary;
   public boolean usable;
   public boolean tracked;
   public boolean fixed;

   public void copyFrom(SatelliteEntry o) {
      this.constellation = o.constellation;
      this.svId = o.svId;
      this.rawId = o.rawId;
      this.snr = o.snr;
      this.azimuth = o.azimuth;
      this.elevation = o.elevation;
      this.state = o.state;
      this.visible = o.visible;
      this.seen = o.seen;
      this.primary = o.primary;
      this.usable = o.usable;
      this.tracked = o.tracked;
      this.fixed = o.fixed;
   }

   // One UBX NAV-SAT repeated block (12 bytes) at position: gnssId, svId, cno, elev, azim,
   // prRes, flags (bits 0-2 quality, bit 3 used in the solution).
   public void read(int position, ByteBuffer buffer) {
      int gnssId = buffer.get(position) & 0xFF;
      this.constellation = (byte)ubxSystem(gnssId);
      this.svId = buffer.get(position + 1);
      this.rawId = this.svId;
      this.snr = buffer.get(position + 2);
      this.elevation = (char)(buffer.get(position + 3) & 0xFF);
      this.azimuth = buffer.getShort(position + 4);
      int flags = buffer.getInt(position + 8);
      int quality = flags & 7;
      this.tracked = quality >= 2;
      this.usable = (flags & 8) != 0;
      this.visible = true;
      this.state = (byte)(quality >= 5 ? 7 : (quality >= 2 ? 4 : 2));
   }

   // UBX gnssId (0 GPS, 1 SBAS, 2 Galileo, 3 BeiDou, 5 QZSS, 6 GLONASS, 7 NavIC) is the same
   // numbering as the decoder's; unknown ids fall back to GPS.
   private static int ubxSystem(int gnssId) {
      return gnssId <= 7 && gnssId != 4 ? gnssId : 0;
   }
}
