/*
 * Encodes and decodes a fixed-size configuration message of up to four id/value pairs, with
 * writeBody and readBody mirroring each other field for field.
 */
package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's own configuration values (proprietary class 0x06, id 0xB2): count pairs of id and
 * value, room for four.
 */
public final class ConfigMessage extends Message {
   public byte count;
   public int[] ids = new int[4];
   public int[] values = new int[4];

   public ConfigMessage() {
      this.messageId = (byte)0xB2;
      // 33 is the count byte plus four 4-byte ids and four 4-byte values.
      this.length = 33;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.count);
      // All four slots are written, whatever count says.
      for (int i = 0; i < 4; i++) {
         buffer.putInt(this.ids[i]);
      }
      for (int i = 0; i < 4; i++) {
         buffer.putInt(this.values[i]);
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.count = buffer.get();
      for (int i = 0; i < 4; i++) {
         this.ids[i] = buffer.getInt();
      }
      for (int i = 0; i < 4; i++) {
         this.values[i] = buffer.getInt();
      }
      return this;
   }
}
