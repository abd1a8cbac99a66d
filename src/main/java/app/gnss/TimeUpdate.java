/*
 * A message with id -83 and a declared body length of 64. writeBody chooses the layout by
 * messageId: the 0xAE form writes its 16 timing bytes, and any other id writes flags, mode, time
 * and then 53 zero bytes. readBody reads only flags, mode and time, starting at offset 6.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class TimeUpdate extends Message {
   public int flags = 0;
   public byte mode = 0;
   public long time = 0L;
   // the bridge's timing message (id 0xAE, 16 bytes): wait state, output rate, time pulse cycle
   public byte waitState;
   public byte rate;
   public short cycleLength;
   public short cycleOffset;
   public short reserved;
   public int offset;
   public short spare;
   public short padding;

   public TimeUpdate() {
      this.messageId = -83;
      this.length = 64;
   }

   // Write time-update message body to binary buffer
   @Override
   public void writeBody(ByteBuffer buffer) {
      if (this.messageId == (byte)0xAE) {
         buffer.put(this.waitState).put(this.rate).putShort(this.cycleLength).putShort(this.cycleOffset)
               .putShort(this.reserved).putInt(this.offset).putShort(this.spare).putShort(this.padding);
         return;
      }
      long time = this.time;
      // Bit 0 of flags gates the time: when it is clear, zero is written whatever time holds.
      if ((this.flags & 1) == 0) {
         time = 0L;
      }

      buffer.putInt(this.flags);
      buffer.put(this.mode);
      buffer.putLong(time);

      for (int i = 0; i < 53; i++) {
         buffer.put((byte)0);
      }
   }

   // Parse incoming binary message from buffer
   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer != null) {
         Message.readLength(buffer);
         this.flags = buffer.getInt();
         this.mode = buffer.get();
         this.time = buffer.getLong();
         return this;
      }

      return null;
   }
}
