package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's buffer state (proprietary class 0x06, id 0xB8): the poll asks the bridge to send
 * what it holds; the reply carries the count of bytes pending and dropped.
 */
public final class FlushMessage extends Message {
   public int pending;
   public int dropped;

   public FlushMessage() {
      this.messageId = (byte)0xB8;
      this.length = 8;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putInt(this.pending);
      buffer.putInt(this.dropped);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 8) {
         return null;
      }
      this.pending = buffer.getInt();
      this.dropped = buffer.getInt();
      return this;
   }
}
