package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-CFG (0x06 0x09): clear, save and load configuration sections on the devices in target
 * (1 battery-backed RAM, 2 flash, 4 EEPROM).
 */
public final class StorageMessage extends Message {
   public int clearBits;
   public int saveBits;
   public int loadBits;
   public byte target;

   public StorageMessage() {
      this.messageId = 9;
      this.length = 13;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putInt(this.clearBits);
      buffer.putInt(this.saveBits);
      buffer.putInt(this.loadBits);
      buffer.put(this.target);
   }

   // a command only: the receiver answers it with an ACK, not with this message
   @Override
   public Message readBody(ByteBuffer buffer) {
      return null;
   }
}
