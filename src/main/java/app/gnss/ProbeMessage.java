package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX MON-VER (0x0A 0x04): receiver software and hardware version and the extension strings
 * (e.g. "FWVER=HPG 1.32", "PROTVER=27.31"). text is all of them, space-separated.
 */
public final class ProbeMessage extends Message {
   public String text = "";
   public String version = "";
   public String hardware = "";
   public String extVersion = "";

   public ProbeMessage() {
      this.messageClass = 0x0A;
      this.messageId = 4;
      this.length = 0;
   }

   // A poll has no payload.
   @Override
   public void writeBody(ByteBuffer buffer) {
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      int length = Message.readLength(buffer) & 0xFFFF;
      if (length < 40) {
         return null;
      }
      this.version = readText(buffer, 30);
      this.hardware = readText(buffer, 10);
      StringBuilder ext = new StringBuilder();
      for (int i = 40; i + 30 <= length; i += 30) {
         if (ext.length() > 0) {
            ext.append(' ');
         }
         ext.append(readText(buffer, 30));
      }
      this.extVersion = ext.toString();
      this.text = this.version + " " + this.hardware + " " + this.extVersion;
      return this;
   }

   // zero-terminated text of a fixed-size field
   private static String readText(ByteBuffer buffer, int size) {
      byte[] bytes = new byte[size];
      buffer.get(bytes);
      int end = 0;
      while (end < size && bytes[end] != 0) {
         end++;
      }
      return new String(bytes, 0, end, java.nio.charset.StandardCharsets.US_ASCII);
   }

   // observers (the diagnostic screen) get each update through this
   public final androidx.lifecycle.MutableLiveData<ProbeMessage> liveData = new androidx.lifecycle.MutableLiveData<>();
}
