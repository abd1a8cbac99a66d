package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-PMS (0x06 0x86), 8 bytes: version 0, power setup (powerSetup: 0 full power, 1 balanced,
 * 2 interval, 3-5 aggressive; -1 until a reply is read), period (s) and on time (onTime, s) of
 * interval mode.
 */
public final class PowerModeMessage extends Message {
   public byte powerSetup = -1;
   public short period;
   public short onTime;

   public PowerModeMessage() {
      this.messageId = (byte)0x86;
      this.length = 8;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)0);
      buffer.put(this.powerSetup);
      buffer.putShort(this.period);
      buffer.putShort(this.onTime);
      buffer.putShort((short)0);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      buffer.get();
      this.powerSetup = buffer.get();
      this.period = buffer.getShort();
      this.onTime = buffer.getShort();
      return this;
   }
}
