package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-NAV5 (0x06 0x24), 36 bytes: parameter mask, dynamic model, fix mode, fixed altitude and
 * its variance, minimum elevation, DR limit, PDOP, TDOP, position and time accuracy masks, static
 * hold, DGNSS timeout, C/N0 threshold, static hold distance, UTC standard. The mask applies the
 * dynamic model, the fix mode and the UTC standard (navMode), plus the altitudeMask bits.
 */
public final class NavConfigMessage extends Message {
   public byte navMode;
   public byte dynamicModel;
   public int fixMode = 3;
   public short altitudeMask;
   public byte minElevation = 10;

   public NavConfigMessage() {
      this.messageId = 0x24;
      this.length = 36;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putShort((short)(0x0405 | this.altitudeMask));
      buffer.put(this.dynamicModel);
      buffer.put((byte)this.fixMode);
      buffer.putInt(0);
      buffer.putInt(10000);
      buffer.put(this.minElevation);
      buffer.put((byte)0);
      buffer.putShort((short)250);
      buffer.putShort((short)250);
      buffer.putShort((short)100);
      buffer.putShort((short)350);
      buffer.put((byte)0);
      buffer.put((byte)60);
      buffer.put((byte)0);
      buffer.put((byte)0);
      buffer.putShort((short)0);
      buffer.putShort((short)0);
      buffer.put(this.navMode);
      for (int i = 0; i < 5; i++) {
         buffer.put((byte)0);
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      buffer.getShort();
      this.dynamicModel = buffer.get();
      this.fixMode = buffer.get();
      buffer.position(buffer.position() + 8);
      this.minElevation = buffer.get();
      buffer.position(6 + 30);
      this.navMode = buffer.get();
      return this;
   }
}
