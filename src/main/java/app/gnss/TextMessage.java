package app.gnss;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The device's SD-card and logging command (proprietary class 0x06, id 0xB6): kind (0 stop,
 * 1/2 file commands with a path, 4 start logging "nmea"/"ubx", 8 recorder state), count, then per
 * text (items, then attachments) its length byte and its bytes.
 */
public final class TextMessage extends Message {
   public byte kind;
   public final ArrayList<TextItem> items = new ArrayList<>();
   public ArrayList attachments;

   public TextMessage() {
      this.messageId = (byte)0xB6;
   }

   private ArrayList<TextItem> texts() {
      ArrayList<TextItem> all = new ArrayList<>(this.items);
      if (this.attachments != null) {
         for (Object attachment : this.attachments) {
            TextItem item = new TextItem();
            item.setText(String.valueOf(attachment));
            all.add(item);
         }
      }
      return all;
   }

   @Override
   public short getLength() {
      int length = 2;
      for (TextItem item : texts()) {
         length += 1 + Math.min(item.text.length, 255);
      }
      return (short)length;
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      ArrayList<TextItem> all = texts();
      buffer.put(this.kind);
      buffer.put((byte)all.size());
      for (TextItem item : all) {
         int length = Math.min(item.text.length, 255);
         buffer.put((byte)length);
         buffer.put(item.text, 0, length);
      }
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      this.kind = buffer.get();
      int count = buffer.get() & 0xFF;
      this.items.clear();
      for (int i = 0; i < count; i++) {
         TextItem item = new TextItem();
         item.text = new byte[buffer.get() & 0xFF];
         buffer.get(item.text);
         this.items.add(item);
      }
      return this;
   }
}
