package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-NAVX5 (0x06 0x23), version 2, 40 bytes. Only the ADR (automotive dead reckoning) use is
 * applied (mask2 bit 6): navPref 1 turns it on.
 */
public final class ExtraNavMessage extends Message {
   public byte navPref;

   public ExtraNavMessage() {
      this.messageId = 0x23;
      this.length = 40;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putShort((short)2);
      buffer.putShort((short)0);
      buffer.putInt(0x40);
      for (int i = 8; i < 39; i++) {
         buffer.put((byte)0);
      }
      buffer.put((byte)(this.navPref != 0 ? 1 : 0));
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 40) {
         return null;
      }
      this.navPref = buffer.get(6 + 39);
      return this;
   }
}
