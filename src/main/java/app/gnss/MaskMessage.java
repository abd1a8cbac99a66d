package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's RTCM output selection (proprietary class 0x06, id 0xB3): enabled, then up to 32
 * RTCM 3 message numbers less 1000 (mask, 0 = unused slot) and their output intervals (values).
 */
public final class MaskMessage extends Message {
   public boolean enabled;
   public byte[] mask = new byte[32];
   public byte[] values = new byte[32];

   public MaskMessage() {
      this.messageId = (byte)0xB3;
      this.length = 66;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)(this.enabled ? 1 : 0));
      buffer.put((byte)0);
      buffer.put(this.mask, 0, 32);
      buffer.put(this.values, 0, 32);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.enabled = buffer.get() != 0;
      buffer.get();
      buffer.get(this.mask, 0, 32);
      buffer.get(this.values, 0, 32);
      return this;
   }
}
