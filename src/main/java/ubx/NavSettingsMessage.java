/*
 * Holds the device's navigation settings as one proprietary message and moves them to and from a
 * byte buffer. writeBody emits the fields in a fixed order. readBody calls Message.readLength and
 * then reads the same fields back in that same order, so both methods must change together.
 */
package ubx;

import java.nio.ByteBuffer;

import app.gnss.Message;

/**
 * The device's navigation settings (proprietary class 0x06): the command byte (0xAC),
 * assistance flags, GNSS mask, navigation mode, options, elevation mask, DOP and accuracy limits
 * and nine model parameters.
 */
public final class NavSettingsMessage extends Message {
   /**
    * First body byte; it starts as the same value that the constructor gives messageId.
    */
   public byte command = (byte)0xAC;
   public byte flags;
   public byte gnssMask;
   public byte navMode;
   public byte options;
   public byte minElevation;
   public float positionDop;
   public float timeDop;
   public float positionAccuracy;
   public float timeAccuracy;
   public float[] parameters = new float[9];

   public NavSettingsMessage() {
      this.messageId = (byte)0xAC;
      // The 58 body bytes are six single bytes, four floats of 4 bytes (16) and nine parameter
      // floats (36), so writeBody must emit exactly this many.
      this.length = 58;
   }

   public void setNavMode(int mode) {
      this.navMode = (byte)mode;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.command);
      buffer.put(this.flags);
      buffer.put(this.gnssMask);
      buffer.put(this.navMode);
      buffer.put(this.options);
      buffer.put(this.minElevation);
      buffer.putFloat(this.positionDop);
      buffer.putFloat(this.timeDop);
      buffer.putFloat(this.positionAccuracy);
      buffer.putFloat(this.timeAccuracy);
      for (int i = 0; i < 9; i++) {
         // If parameters is shorter than nine entries, the missing ones are written as 0.0f so the
         // body keeps its fixed 58 bytes. Entries past the ninth are not written.
         buffer.putFloat(i < this.parameters.length ? this.parameters[i] : 0.0f);
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      // The command byte is taken from the data, replacing the 0xAC default.
      this.command = buffer.get();
      this.flags = buffer.get();
      this.gnssMask = buffer.get();
      this.navMode = buffer.get();
      this.options = buffer.get();
      this.minElevation = buffer.get();
      this.positionDop = buffer.getFloat();
      this.timeDop = buffer.getFloat();
      this.positionAccuracy = buffer.getFloat();
      this.timeAccuracy = buffer.getFloat();
      for (int i = 0; i < 9; i++) {
         this.parameters[i] = buffer.getFloat();
      }
      return this;
   }
}
