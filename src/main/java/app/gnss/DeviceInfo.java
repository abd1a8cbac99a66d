package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's module information (proprietary class 0x06, id 0x71), 40 bytes: hardware type of
 * the Wi-Fi/DMP module (0 none), BLE flag, 2 reserved, the MAC prefix and the AP and station MAC
 * suffixes (3 bytes each), 3 reserved, the module's firmware version (24 bytes, zero-padded).
 */
public final class DeviceInfo extends Message {
   public int type;
   // the same values under a second set of names
   public int hardwareType;
   public String firmwareVersion = "";
   public int bleFlag;
   public final byte[] macPrefix = new byte[3];
   public final byte[] apMacSuffix = new byte[3];
   public final byte[] staMacSuffix = new byte[3];
   public String version = "";

   public DeviceInfo() {
      this.messageId = 0x71;
      this.length = 40;
   }

   // A poll has no payload; the device only sends this message.
   @Override
   public void writeBody(ByteBuffer buffer) {
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 40) {
         return null;
      }
      this.type = buffer.get() & 0xFF;
      this.bleFlag = buffer.get() & 0xFF;
      buffer.getShort();
      buffer.get(this.macPrefix);
      buffer.get(this.apMacSuffix);
      buffer.get(this.staMacSuffix);
      buffer.position(buffer.position() + 3);
      byte[] text = new byte[24];
      buffer.get(text);
      int end = 0;
      while (end < text.length && text[end] != 0) {
         end++;
      }
      this.version = new String(text, 0, end, java.nio.charset.StandardCharsets.US_ASCII);
      this.hardwareType = this.type;
      this.firmwareVersion = this.version;
      return this;
   }

   // posted by the service's worker each time the report is read
   public final androidx.lifecycle.MutableLiveData<DeviceInfo> liveData = new androidx.lifecycle.MutableLiveData<>();
}
