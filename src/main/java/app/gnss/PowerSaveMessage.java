package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's power mode (proprietary class 0x06, id 0xB1): kind, then mode (0x08 power save on,
 * 0x10 off). Its poll carries the kind asked for.
 */
public final class PowerSaveMessage extends Message {
   public byte kind;
   public byte mode;

   public PowerSaveMessage(int kind) {
      this.kind = (byte)kind;
      this.messageId = (byte)0xB1;
      this.length = 4;
   }

   @Override
   public short writeExtra(ByteBuffer buffer, short length) {
      buffer.putShort((short)1);
      buffer.put(this.kind);
      return 1;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.kind);
      buffer.put(this.mode);
      buffer.putShort((short)0);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.kind = buffer.get();
      this.mode = buffer.get();
      return this;
   }
}
