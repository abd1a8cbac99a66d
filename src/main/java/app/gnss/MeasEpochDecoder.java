package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Decoder of the SBF MeasEpoch block (4027) into one Block per satellite. The buffer holds the
 * block from its "$@" sync bytes on.
 */
public final class MeasEpochDecoder {
   public ArrayList<Block> blocks;

   // Satellite number within its system for an SBF SVID (e.g. 71 -> Galileo E01, 181 -> QZSS 1).
   public static int satelliteNumber(int svid) {
      if (svid <= 37) {
         return svid;
      }
      if (svid <= 61) {
         return svid - 37;
      }
      if (svid == 62) {
         return 0;
      }
      if (svid <= 68) {
         return svid - 38;
      }
      if (svid >= 71 && svid <= 106) {
         return svid - 70;
      }
      if (svid >= 120 && svid <= 140) {
         return svid;
      }
      if (svid >= 141 && svid <= 180) {
         return svid - 140;
      }
      if (svid >= 181 && svid <= 190) {
         return svid - 180;
      }
      if (svid >= 191 && svid <= 197) {
         return svid - 190;
      }
      if (svid >= 198 && svid <= 215) {
         return svid - 57;
      }
      if (svid >= 216 && svid <= 222) {
         return svid - 208;
      }
      if (svid >= 223 && svid <= 245) {
         return svid - 182;
      }
      return svid;
   }

   // The decoder's system number for an SBF SVID: 0 GPS, 1 SBAS, 2 Galileo, 3 BeiDou, 5 QZSS,
   // 6 GLONASS, 7 NavIC.
   static int systemOf(int svid) {
      if (svid <= 37) {
         return 0;
      }
      if (svid <= 68) {
         return 6;
      }
      if (svid >= 71 && svid <= 106) {
         return 2;
      }
      if (svid >= 120 && svid <= 140 || svid >= 198 && svid <= 215) {
         return 1;
      }
      if (svid >= 141 && svid <= 180 || svid >= 223 && svid <= 245) {
         return 3;
      }
      if (svid >= 181 && svid <= 190) {
         return 5;
      }
      return 7;
   }

   // C/N0 in dB-Hz from the raw field; GPS P-code signals (1, 2) have no 10 dB offset.
   private static byte cn0(int raw, int number) {
      if (raw == 255) {
         return 0;
      }
      return (byte)(number == 1 || number == 2 ? raw / 4 : raw / 4 + 10);
   }

   private static int signalNumber(int type, int obsInfo) {
      int number = type & 0x1F;
      return number == 31 ? (obsInfo >> 3 & 0x1F) + 32 : number;
   }

   // Fills blocks; null when the buffer is not a MeasEpoch block.
   public MeasEpochDecoder decode(ByteBuffer buffer) {
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      if (buffer.get(0) != '$' || buffer.get(1) != '@' || (buffer.getShort(4) & 0x1FFF) != 4027) {
         return null;
      }
      int blockLength = buffer.getShort(6) & 0xFFFF;
      int n1 = buffer.get(14) & 0xFF;
      int sb1 = buffer.get(15) & 0xFF;
      int sb2 = buffer.get(16) & 0xFF;
      int position = 20;
      for (int i = 0; i < n1; i++) {
         if (position + sb1 > blockLength) {
            return null;
         }
         int type = buffer.get(position + 1) & 0xFF;
         int svid = buffer.get(position + 2) & 0xFF;
         int number = signalNumber(type, buffer.get(position + 18) & 0xFF);
         Block block = new Block();
         block.prn = (byte)svid;
         block.constellation = (byte)systemOf(svid);
         Signal signal = new Signal();
         signal.number = (byte)number;
         signal.value = cn0(buffer.get(position + 15) & 0xFF, number);
         block.signals.add(signal);
         int n2 = buffer.get(position + 19) & 0xFF;
         position += sb1;
         for (int j = 0; j < n2; j++) {
            if (position + sb2 > blockLength) {
               return null;
            }
            int type2 = buffer.get(position) & 0xFF;
            int number2 = signalNumber(type2, buffer.get(position + 5) & 0xFF);
            Signal second = new Signal();
            second.number = (byte)number2;
            second.value = cn0(buffer.get(position + 2) & 0xFF, number2);
            block.signals.add(second);
            position += sb2;
         }
         this.blocks.add(block);
      }
      return this;
   }
}
