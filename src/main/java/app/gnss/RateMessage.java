package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-RATE (0x06 0x08): measurement period (measRate, ms), one solution per measurement, GPS
 * time reference.
 */
public final class RateMessage extends Message {
   public short measRate;

   public RateMessage() {
      this.messageId = 8;
      this.length = 6;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putShort(this.measRate);
      buffer.putShort((short)1);
      buffer.putShort((short)1);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.measRate = buffer.getShort();
      return this;
   }
}
