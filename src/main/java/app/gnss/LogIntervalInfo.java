package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-PMS (0x06 0x86), 8 bytes: version 0, power setup (interval: 0 full power, 1 balanced,
 * 2 interval, 3-5 aggressive; -1 until a reply is read), period (delay, s) and on time (repeat, s)
 * of interval mode.
 */
public final class LogIntervalInfo extends Message {
   public byte interval = -1;
   public short delay;
   public short repeat;

   public LogIntervalInfo() {
      this.messageId = (byte)0x86;
      this.length = 8;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)0);
      buffer.put(this.interval);
      buffer.putShort(this.delay);
      buffer.putShort(this.repeat);
      buffer.putShort((short)0);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      buffer.get();
      this.interval = buffer.get();
      this.delay = buffer.getShort();
      this.repeat = buffer.getShort();
      return this;
   }
}
