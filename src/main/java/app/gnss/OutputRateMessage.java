package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-MSG (0x06 0x01): output rate (per navigation solution) of the message classId /
 * subId on the current port; the poll carries only class and id.
 */
public final class OutputRateMessage extends Message {
   public byte classId;
   public byte subId;
   public byte rate;

   public OutputRateMessage() {
      this.messageId = 1;
      this.length = 3;
   }

   // rate of one NMEA sentence (class 0xF0)
   public void setNmeaRate(byte id, byte rate) {
      this.classId = (byte)0xF0;
      this.subId = id;
      this.rate = rate;
   }

   @Override
   public short writeExtra(ByteBuffer buffer, short length) {
      buffer.putShort((short)2);
      buffer.put(this.classId);
      buffer.put(this.subId);
      return 2;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.classId);
      buffer.put(this.subId);
      buffer.put(this.rate);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.classId = buffer.get();
      this.subId = buffer.get();
      this.rate = buffer.get();
      return this;
   }
}
