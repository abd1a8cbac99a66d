/*
 * A message with no body to send. readBody reads the length field, then steps past 32 body bytes
 * without storing any of them, which leaves the position at 38. A null buffer yields null.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class ClockMessage extends Message {
   // No body to write
   @Override
   public void writeBody(ByteBuffer buffer) {
   }

   // Parse incoming binary message from buffer
   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer != null) {
         Message.readLength(buffer);
         buffer.get();
         buffer.get();
         buffer.getShort();
         buffer.getInt();
         buffer.getInt();
         buffer.getInt();
         buffer.get();
         buffer.get();
         buffer.get();
         buffer.get();
         buffer.getInt();
         buffer.getInt();
         buffer.getInt();
         return this;
      }

      return null;
   }
}
