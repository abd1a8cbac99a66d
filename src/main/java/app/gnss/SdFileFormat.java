package app.gnss;

/**
 * Chunks of a file sent to the receiver's SD card (bridge message 0xB7), 1024 bytes each, laid out
 * as the firmware chunks: offset, total size, bytes. A TextMessage of kind 16 names the file first.
 */
public final class SdFileFormat extends FirmwareFormat {
   public SdFileFormat() {
      super(0xB7, 1024);
   }
}
