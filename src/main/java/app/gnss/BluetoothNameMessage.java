package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's Bluetooth name setting (proprietary class 0x06, id 0xB5), 36 bytes: type (1 set the
 * name suffix, 2 save), clear (1: drop unsaved changes first), 2 reserved, the suffix in 32 bytes
 * zero-padded.
 */
public final class BluetoothNameMessage extends Message {
   public byte type;
   public boolean clear;
   public String suffix = "";

   public BluetoothNameMessage() {
      this.messageId = (byte)0xB5;
      this.length = 36;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.type);
      buffer.put((byte)(this.clear ? 1 : 0));
      buffer.putShort((short)0);
      byte[] text = this.suffix.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
      for (int i = 0; i < 32; i++) {
         buffer.put(i < text.length ? text[i] : 0);
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.type = buffer.get();
      this.clear = buffer.get() != 0;
      buffer.getShort();
      byte[] text = new byte[32];
      buffer.get(text);
      int end = 0;
      while (end < 32 && text[end] != 0) {
         end++;
      }
      this.suffix = new String(text, 0, end, java.nio.charset.StandardCharsets.US_ASCII);
      return this;
   }
}
