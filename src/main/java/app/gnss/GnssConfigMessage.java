package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-GNSS (0x06 0x3E): msgVer 0, numTrkChHw, numTrkChUse, numConfigBlocks, then one 8-byte
 * block per system switched by setChannel (gnssId, resTrkCh, maxTrkCh, reserved, flags: bit 0
 * enable, sigCfgMask in bits 16-23). numTrkChHw is read-only on the receiver; the app puts its
 * mode bits (modeBits) there. The poll has no payload.
 */
public final class GnssConfigMessage extends Message {
   public static final class Channel {
      public boolean active;
      public int reserved;
      public int max;
      public int flags;
   }

   public final Channel[] channels = new Channel[7];
   public boolean ubxOutput;
   public boolean nmeaOutput;
   public boolean legacyMode;
   // numTrkChUse and the numTrkChHw byte
   public byte trackingChannels = 32;
   public byte modeBits;

   public GnssConfigMessage() {
      this.messageId = 0x3E;
      this.length = 4;
      for (int i = 0; i < this.channels.length; i++) {
         this.channels[i] = new Channel();
      }
   }

   // flags 0 disables the system; mask adds signal bits to an enabled one
   public void setChannel(byte gnssId, int reserved, int max, int flags, int mask) {
      Channel channel = this.channels[gnssId];
      channel.active = true;
      channel.reserved = reserved;
      channel.max = max;
      channel.flags = flags == 0 ? 0 : flags | (mask & 0x00FF0000);
   }

   private int blockCount() {
      int count = 0;
      for (Channel channel : this.channels) {
         if (channel.active) {
            count++;
         }
      }
      return count;
   }

   @Override
   public short getLength() {
      return (short)(4 + 8 * blockCount());
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)0);
      buffer.put(this.modeBits);
      buffer.put(this.trackingChannels);
      buffer.put((byte)blockCount());
      for (int id = 0; id < this.channels.length; id++) {
         Channel channel = this.channels[id];
         if (channel.active) {
            buffer.put((byte)id);
            buffer.put((byte)channel.reserved);
            buffer.put((byte)channel.max);
            buffer.put((byte)0);
            buffer.putInt(channel.flags);
         }
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      int length = Message.readLength(buffer) & 0xFFFF;
      buffer.get();
      this.modeBits = buffer.get();
      this.trackingChannels = buffer.get();
      int blocks = buffer.get() & 0xFF;
      for (int i = 0; i < blocks && 4 + 8 * (i + 1) <= length; i++) {
         int id = buffer.get() & 0xFF;
         Channel channel = id < this.channels.length ? this.channels[id] : new Channel();
         channel.active = true;
         channel.reserved = buffer.get() & 0xFF;
         channel.max = buffer.get() & 0xFF;
         buffer.get();
         channel.flags = buffer.getInt();
      }
      return this;
   }
}
