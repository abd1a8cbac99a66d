package app.gnss;

import java.nio.ByteBuffer;

/**
 * A command to the device's bridge firmware (proprietary class 0x06, id 0xBC: 0xB7 carries the SD
 * card's upload chunks), 10 bytes: format, command (27 ends a configuration sequence: the bridge
 * resumes passing the receiver's output), param and extra.
 */
public final class ExtendedMessage extends Message {
   public byte format;
   public byte command;
   public int param;
   public int extra;

   public ExtendedMessage() {
      this.messageId = (byte)0xBC;
      this.length = 10;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.format);
      buffer.put(this.command);
      buffer.putInt(this.param);
      buffer.putInt(this.extra);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.format = buffer.get();
      this.command = buffer.get();
      this.param = buffer.getInt();
      this.extra = buffer.getInt();
      return this;
   }
}
