/*
 * Frames binary messages. writeTo writes two sync bytes, class, id, a little-endian 16-bit length,
 * the body from writeBody and two checksum bytes, and it returns the total size. ClockMessage,
 * FlagMessage and TimeUpdate call readLength before reading their fields.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Message {
   public byte messageId;
   public short length;
   public byte messageClass = 6;

   public Message() {
   }

   // Return parsed message length from buffer
   public static short readLength(ByteBuffer buffer) {
      // Callers depend on these side effects: reads become little-endian and the position ends at
      // 6, the first body byte.
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.rewind();
      buffer.position(4);
      return buffer.getShort();
   }

   public short getLength() {
      return this.length;
   }

   // Serialize message to binary buffer
   public int writeTo(ByteBuffer buffer, boolean extended) {
      int checksumA = 0;
      int length;
      // Extended mode sends no body. The length stays 0 unless writeExtra returns a positive
      // value, in which case writing the length field is left to writeExtra.
      if (extended) {
         length = 0;
      } else {
         length = this.getLength();
      }

      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.rewind();
      // Sync bytes
      buffer.put((byte)-75);
      buffer.put((byte)98);
      buffer.put(this.messageClass);
      buffer.put(this.messageId);
      short extraLength;
      if (extended && (extraLength = this.writeExtra(buffer, (short)length)) > 0) {
         length = extraLength;
      } else {
         buffer.putShort((short)length);
      }

      if (!extended) {
         this.writeBody(buffer);
      }

      byte[] bytes = buffer.array();
      // Example: length 64 sums bytes 2 to 69, stores the checksum at 70 and 71 and returns 72, so
      // the array needs length + 8 bytes.
      int checksumAt = length + 6;
      bytes[checksumAt] = 0;
      int checksumB = 0;

      // Two running sums over everything after the sync bytes
      for (int i = 2; i < checksumAt; i++) {
         checksumA += bytes[i];
         checksumB += checksumA;
      }

      bytes[checksumAt] = (byte)(checksumA & 0xFF);
      bytes[length + 7] = (byte)(checksumB & 0xFF);
      return length + 8;
   }

   // Write optional extended fields to buffer
   public short writeExtra(ByteBuffer buffer, short length) {
      return 0;
   }

   public abstract void writeBody(ByteBuffer buffer);

   public abstract Message readBody(ByteBuffer buffer);
}
