package app.gnss;

/**
 * One text of a TextMessage, as ASCII bytes.
 */
public final class TextItem {
   public byte[] text = new byte[0];

   public void setText(String text) {
      this.text = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
   }
}
