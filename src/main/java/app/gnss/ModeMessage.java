package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-RXM (0x06 0x11): low-power mode (mode 0 or 4 continuous, 1 power save).
 */
public final class ModeMessage extends Message {
   public byte mode;

   public ModeMessage() {
      this.messageId = 0x11;
      this.length = 2;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put((byte)8);
      buffer.put(this.mode);
   }

   // a command only: the receiver answers it with an ACK, not with this message
   @Override
   public Message readBody(ByteBuffer buffer) {
      return null;
   }
}
