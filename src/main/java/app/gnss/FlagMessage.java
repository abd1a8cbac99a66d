package app.gnss;

import java.nio.ByteBuffer;

public final class FlagMessage extends Message {
   public byte status;
   public boolean enabled;
   public byte mode;

   // Check if this message is a flag message by examining header
   public static boolean isFlagMessage(MessageHeader header) {
      // Only group and type are checked; subtype is ignored.
      return header.group == 2 && header.type == 5;
   }

   // No body to write
   @Override
   public void writeBody(ByteBuffer buffer) {
   }

   // Parse incoming binary message from buffer
   @Override
   public Message readBody(ByteBuffer buffer) {
      // mode and status come from bytes 6 and 7. enabled comes from byte 3, the messageId slot in
      // writeTo's layout, and is true only when that byte is 1.
      if (buffer != null) {
         Message.readLength(buffer);
         this.mode = buffer.get();
         this.status = buffer.get();
         buffer.rewind();
         buffer.position(3);
         this.enabled = buffer.get() == 1;
         return this;
      }

      return null;
   }
}
