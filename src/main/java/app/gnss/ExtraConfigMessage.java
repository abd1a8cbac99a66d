package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-NMEA (0x06 0x17), version 1, 20 bytes: filter, NMEA version (logInterval, 0x41 = 4.1),
 * number of satellites (0 unlimited), flags (logFlags: compat 1, consider 2, limit82 4, high
 * precision 8), systems to filter, satellite numbering (logEnable: 1 extended), talker ids,
 * version and the BeiDou talker.
 */
public final class ExtraConfigMessage extends Message {
   public byte logInterval = 0x41;
   public byte logFlags = 2;
   public byte logEnable;

   public ExtraConfigMessage() {
      this.messageId = 0x17;
      this.length = 20;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)0);
      buffer.put(this.logInterval);
      buffer.put((byte)0);
      buffer.put(this.logFlags);
      buffer.putInt(0);
      buffer.put(this.logEnable);
      buffer.put((byte)0);
      buffer.put((byte)0);
      buffer.put((byte)1);
      for (int i = 12; i < 20; i++) {
         buffer.put((byte)0);
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      buffer.get();
      this.logInterval = buffer.get();
      buffer.get();
      this.logFlags = buffer.get();
      buffer.getInt();
      this.logEnable = buffer.get();
      return this;
   }
}
