package app.gnss;

/**
 * One file on the receiver's SD card: its path there and its length in bytes.
 */
public final class FileInfo {
   public String name = "";
   public long length;

   public String path() {
      return this.name;
   }
}
