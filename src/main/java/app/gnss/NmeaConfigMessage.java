package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-NMEA (0x06 0x17), version 1, 20 bytes: filter, NMEA version (nmeaVersion, 0x41 = 4.1),
 * number of satellites (0 unlimited), flags (compat 1, consider 2, limit82 4, high
 * precision 8), systems to filter, satellite numbering (svNumbering: 1 extended), talker ids,
 * version and the BeiDou talker.
 */
public final class NmeaConfigMessage extends Message {
   public byte nmeaVersion = 0x41;
   public byte flags = 2;
   public byte svNumbering;

   public NmeaConfigMessage() {
      this.messageId = 0x17;
      this.length = 20;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)0);
      buffer.put(this.nmeaVersion);
      buffer.put((byte)0);
      buffer.put(this.flags);
      buffer.putInt(0);
      buffer.put(this.svNumbering);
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
      this.nmeaVersion = buffer.get();
      buffer.get();
      this.flags = buffer.get();
      buffer.getInt();
      this.svNumbering = buffer.get();
      return this;
   }
}
