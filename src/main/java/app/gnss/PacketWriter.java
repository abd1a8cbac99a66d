package app.gnss;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Kind 0: UBX CFG-VALSET (0x06 0x8A) builder; each key carries its value size in bits 28-30
 * (1 bit and 2 one byte, 3 two bytes, 4 four bytes, 5 eight bytes). Values go to the RAM layer.
 * Kind 1: UBX MON-RF (0x0A 0x38) poll, whose reply fills entries.
 */
public final class PacketWriter extends Message {
   public final int kind;
   public final ArrayList<StatusEntry> entries = new ArrayList<>();
   private final ArrayList<long[]> values = new ArrayList<>();

   public PacketWriter(int kind) {
      this.kind = kind;
      if (kind == 1) {
         this.messageClass = 0x0A;
         this.messageId = 0x38;
      } else {
         this.messageId = (byte)0x8A;
      }
   }

   public void writeByte(byte value, int key) {
      this.values.add(new long[] {key, value});
   }

   public void writeInt(int key, int value) {
      this.values.add(new long[] {key, value});
   }

   private static int sizeOf(int key) {
      switch (key >>> 28 & 7) {
         case 3: return 2;
         case 4: return 4;
         case 5: return 8;
         default: return 1;
      }
   }

   @Override
   public short getLength() {
      int length = 4;
      for (long[] pair : this.values) {
         length += 4 + sizeOf((int)pair[0]);
      }
      return (short)length;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)0);
      buffer.put((byte)1);
      buffer.putShort((short)0);
      for (long[] pair : this.values) {
         int key = (int)pair[0];
         buffer.putInt(key);
         switch (sizeOf(key)) {
            case 2: buffer.putShort((short)pair[1]); break;
            case 4: buffer.putInt((int)pair[1]); break;
            case 8: buffer.putLong(pair[1]); break;
            default: buffer.put((byte)pair[1]); break;
         }
      }
   }

   // MON-RF reply: version, block count, then 24 bytes per RF block
   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      buffer.get();
      int count = buffer.get() & 0xFF;
      this.entries.clear();
      for (int i = 0; i < count; i++) {
         int at = 10 + i * 24;
         StatusEntry entry = new StatusEntry();
         entry.status = buffer.get(at + 2);
         entry.power = buffer.get(at + 3);
         this.entries.add(entry);
      }
      return this;
   }
}
