package app.gnss;

import java.nio.ByteBuffer;

/**
 * One chunk of a firmware image for the device's bridge (proprietary class 0x06): each writeTo
 * frames the chunk at offset (offset, total size, then the bytes) and moves offset past it.
 */
public abstract class FirmwareFormat extends Message {
   public byte[] data;
   public int offset;
   private int chunk;

   protected FirmwareFormat(int messageId, int chunkSize) {
      this.messageId = (byte)messageId;
      this.chunk = chunkSize;
   }

   @Override
   public short getLength() {
      return (short)(8 + Math.min(this.chunk, this.data.length - this.offset));
   }

   @Override
   public int writeTo(ByteBuffer buffer, boolean extended) {
      int length = super.writeTo(buffer, extended);
      if (!extended) {
         this.offset += length - 16;
      }
      return length;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putInt(this.offset);
      buffer.putInt(this.data.length);
      buffer.put(this.data, this.offset, Math.min(this.chunk, this.data.length - this.offset));
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 8) {
         return null;
      }
      this.offset = buffer.getInt();
      return this;
   }
}
