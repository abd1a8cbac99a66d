package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-RST (0x06 0x04): clearMask is the navBbrMask (0 hot start, -1 cold start), resetMode
 * 0 hardware reset, 1 software reset, 2 GNSS-only software reset.
 */
public final class ResetMessage extends Message {
   public short clearMask;
   public byte resetMode;

   public ResetMessage() {
      this.messageId = 4;
      this.length = 4;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.putShort(this.clearMask);
      buffer.put(this.resetMode);
      buffer.put((byte)0);
   }

   // a command only: the receiver answers it with an ACK, not with this message
   @Override
   public Message readBody(ByteBuffer buffer) {
      return null;
   }
}
