package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's firmware file command (proprietary class 0x06, id 0xAB), 68 bytes: fileId (0xAB),
 * version, 2 reserved, the name of the file on the SD card to flash, 64 bytes zero-padded.
 */
public final class FirmwareFileMessage extends Message {
   public byte fileId;
   public byte version;
   public final byte[] fileName = new byte[64];

   public FirmwareFileMessage() {
      this.messageId = (byte)0xAB;
      this.length = 68;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.fileId);
      buffer.put(this.version);
      buffer.putShort((short)0);
      buffer.put(this.fileName);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 68) {
         return null;
      }
      this.fileId = buffer.get();
      this.version = buffer.get();
      buffer.getShort();
      buffer.get(this.fileName);
      return this;
   }
}
