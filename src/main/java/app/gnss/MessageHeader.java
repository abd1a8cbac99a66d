package app.gnss;

/**
 * What the stream reader found at the start of a received message: group 1 NMEA sentence, 2 UBX
 * frame (type = class, subtype = id), 4 SBF binary block (id = block number and revision); length
 * is the sentence length or the payload length.
 */
public final class MessageHeader {
   public byte group;
   public byte type;
   public byte subtype;
   public short length;
   public short id;

   // SBF block number (the low 13 bits of the id)
   public short messageId() {
      return (short)(this.id & 0x1FFF);
   }
}
