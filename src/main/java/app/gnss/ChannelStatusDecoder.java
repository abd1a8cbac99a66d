/*
 * Decodes an SBF ChannelStatus block into SatRecord objects appended to satRecords; the list is
 * never cleared, so repeated decode calls accumulate.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Decoder of the SBF ChannelStatus block (4013): one SatRecord per satellite, keeping the channel
 * states of the first antennas antennas (1 = main antenna only).
 */
public final class ChannelStatusDecoder {
   public final int antennas;
   public final ArrayList<SatRecord> satRecords = new ArrayList<>();

   public ChannelStatusDecoder(int antennas) {
      this.antennas = antennas;
   }

   // null when the buffer is not a ChannelStatus block
   public ChannelStatusDecoder decode(ByteBuffer buffer) {
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      // The ID check masks the low 13 bits, so the upper three bits of the ID field are ignored.
      if (buffer.get(0) != '$' || buffer.get(1) != '@' || (buffer.getShort(4) & 0x1FFF) != 4013) {
         return null;
      }
      int blockLength = buffer.getShort(6) & 0xFFFF;
      int n = buffer.get(14) & 0xFF;
      int sb1 = buffer.get(15) & 0xFF;
      int sb2 = buffer.get(16) & 0xFF;
      int position = 20;
      // With sb1 12 and sb2 8, a satellite with two states sits at 20, its states at 32 and 40,
      // and needs a block length of at least 48.
      for (int i = 0; i < n; i++) {
         if (position + sb1 > blockLength) {
            return null;
         }
         SatRecord record = new SatRecord();
         record.prn = buffer.get(position);
         // Only the low 9 bits of azimuth are kept, giving 0 to 511.
         record.azimuth = (short)(buffer.getShort(position + 4) & 0x1FF);
         record.elevation = buffer.get(position + 8);
         int n2 = buffer.get(position + 9) & 0xFF;
         position += sb1;
         for (int j = 0; j < n2; j++) {
            if (position + sb2 > blockLength) {
               return null;
            }
            Attribute attribute = new Attribute();
            attribute.antenna = buffer.get(position);
            attribute.tracking = buffer.getShort(position + 2);
            attribute.flags = buffer.getShort(position + 4);
            // States from antennas at or above the limit are dropped but still stepped over.
            if (attribute.antenna < this.antennas) {
               record.attributes.add(attribute);
            }
            position += sb2;
         }
         this.satRecords.add(record);
      }
      return this;
   }
}
