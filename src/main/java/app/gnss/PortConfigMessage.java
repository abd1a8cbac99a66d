package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-PRT (0x06 0x00): port configuration, 20 bytes. The device's bridge firmware puts its own
 * bytes in the reserved and flag slots: id (byte 1), flags (byte 16, session capability bits),
 * supportFunction (byte 17), stateBits (byte 18), statusBits (byte 19). The poll (no payload)
 * asks for the port the poll came in on.
 */
public final class PortConfigMessage extends Message {
   public int portId;
   public byte id;
   public short txReady;
   public int mode;
   public int baudRate;
   public short inProtoMask;
   public short outProtoMask;
   public byte flags;
   public byte supportFunction;
   public byte stateBits;
   public byte statusBits;

   public PortConfigMessage() {
      this.messageId = 0;
      this.length = 20;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)this.portId);
      buffer.put(this.id);
      buffer.putShort(this.txReady);
      buffer.putInt(this.mode);
      buffer.putInt(this.baudRate);
      buffer.putShort(this.inProtoMask);
      buffer.putShort(this.outProtoMask);
      buffer.put(this.flags);
      buffer.put(this.supportFunction);
      buffer.put(this.stateBits);
      buffer.put(this.statusBits);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.portId = buffer.get() & 0xFF;
      this.id = buffer.get();
      this.txReady = buffer.getShort();
      this.mode = buffer.getInt();
      this.baudRate = buffer.getInt();
      this.inProtoMask = buffer.getShort();
      this.outProtoMask = buffer.getShort();
      this.flags = buffer.get();
      this.supportFunction = buffer.get();
      this.stateBits = buffer.get();
      this.statusBits = buffer.get();
      return this;
   }
}
