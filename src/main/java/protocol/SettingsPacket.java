package protocol;

import java.nio.ByteBuffer;

import app.gnss.Message;

/**
 * One packet of a settings batch for the device's bridge (proprietary class 0x06, id 0xB9):
 * sequence number, packet count, data length, reserved, then up to 64 bytes of data.
 */
public final class SettingsPacket extends Message {
   public byte sequence;
   public byte count;
   public byte[] data = new byte[0];

   public SettingsPacket() {
      this.messageId = (byte)0xB9;
   }

   @Override
   public short getLength() {
      return (short)(4 + this.data.length);
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.sequence);
      buffer.put(this.count);
      buffer.put((byte)this.data.length);
      buffer.put((byte)0);
      buffer.put(this.data);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.sequence = buffer.get();
      this.count = buffer.get();
      this.data = new byte[buffer.get() & 0xFF];
      buffer.get();
      buffer.get(this.data);
      return this;
   }
}
